/*
 * Sets up the process-wide objects in onCreate. The instance is set first, then the Picasso loader
 * and text to speech. Next, Koin is restarted with appModule, whose store single combines
 * AppReducer, the persisted state and AppHolder.middlewares. Last, the process-lifetime observers
 * start and the terms-of-use version is requested. Activity lifecycle callbacks keep a weak
 * reference to a live LoginActivity and mirror the resumed activity into the store's UI state.
 */
package com.garvira.android.app

import analytics.AnalyticsTracker
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.ProcessLifecycleOwner
import android.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkManager
import app.asset.AssetsClient
import app.auth.login.TermsOfUseController
import app.core.AppConfig
import app.core.AppHolder
import app.core.GoogleSignInProxy
import app.core.Logger
import app.core.ShortcutPublisher
import app.core.StatePersistence
import app.core.TestIdlingResource
import app.core.TrackingIdStore
import app.core.TrackingService
import app.flux.reducers.AppReducer
import app.network.GarviraApiService
import app.network.TermsOfUseApi
import com.garvira.android.flux.StoreProxy
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import androidx.appcompat.app.AppCompatActivity
import com.garvira.android.ui.SpyView
import com.google.android.exoplayer2.ExoPlayer
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.rekotlin.StoreType
import tts.TtsController
import java.lang.ref.WeakReference

/**
 * The application: builds the app-wide objects (Koin bindings, the store, the image loader, text to
 * speech) and starts the app-level observers before the first activity is created.
 */
class MainApplication : Application(), Configuration.Provider {

    /**
     * instance is lateinit and set at the start of onCreate, so reading it before then throws.
     */
    companion object {
        lateinit var instance: MainApplication
            private set

        val app: Application
            get() = instance

        /**
         * The JvmName stops this function's JVM name from clashing with the getter of instance.
         */
        @JvmName("requireInstance")
        fun getInstance(): MainApplication = instance

        /**
         * Matched against the activity's class name as a string, so a renamed or moved
         * LoginActivity is no longer recognized.
         */
        private const val LOGIN_ACTIVITY = "com.garvira.android.features.login.LoginActivity"
    }

    /**
     * Taken when the application object is constructed; it is the zero point of the first-draw
     * time logged below.
     */
    private val startTime = SystemClock.elapsedRealtime()

    /** The app-wide Picasso, with its memory cache. */
    var imageLoader: Picasso? = null
        /**
         * Set only in onCreate, so it is null before onCreate runs.
         */
        private set
    /**
     * The same LruCache given to the loader, so callers can reach its memory cache directly.
     */
    var imageCache: LruCache? = null
        private set
    /** Text to speech shared by the reader and the dictionary. */
    var ttsController: TtsController? = null
        private set

    /**
     * Weak references, so a finished activity can be collected even while the application still
     * points to it.
     */
    private var loginActivityRef: WeakReference<Activity>? = null
    private var tabbarActivityRef: WeakReference<AppCompatActivity>? = null

    /** The LoginActivity that is alive, which authMiddleware finishes once signed in. */
    val loginActivity: Activity?
        get() = loginActivityRef?.get()

    /**
     * Null once its activity has been collected, or after setTabbarActivity(null).
     */
    val tabbarActivity: AppCompatActivity?
        get() = tabbarActivityRef?.get()

    fun setTabbarActivity(activity: AppCompatActivity?) {
        tabbarActivityRef = activity?.let { WeakReference(it) }
    }

    /**
     * Read from the store on each access, never cached here.
     */
    val currentUser: User?
        get() = AppHolder.store.state.currentUser

    /** Reports how long the app took from its start to the first drawn screen. */
    val spyViewListener = object : SpyView.OnFirstDrawListener {
        // Uses elapsedRealtime on both ends, so a wall-clock change does not skew the figure.
        override fun onFirstDraw(view: SpyView) {
            Logger.info("First screen drawn after ${SystemClock.elapsedRealtime() - startTime} ms")
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before anything else, so code run by the following steps can already reach
        // MainApplication.instance.
        instance = this

        val cache = LruCache(this)
        imageCache = cache
        imageLoader = Picasso.Builder(this).memoryCache(cache).build().also {
            // If a singleton already exists, setSingletonInstance throws; imageLoader then differs
            // from the singleton Picasso.get() returns.
            try {
                Picasso.setSingletonInstance(it)
            } catch (alreadySet: IllegalStateException) {
                // Set by an earlier application instance of this process (tests create several).
            }
        }
        ttsController = TtsController(this)

        // Stopping first lets onCreate run in a process where Koin is already started; without it,
        // startKoin would throw.
        stopKoin()
        startKoin {
            modules(appModule())
        }

        // Registered before the first activity exists, so the first LoginActivity and the first
        // resume are both seen.
        registerActivityLifecycleCallbacks(LoginActivityTracker())

        // The process lifecycle owner, so these observers last as long as the process rather than
        // one activity.
        val owner = ProcessLifecycleOwner.get()
        StatePersistence.bind(owner)
        AppHolder.trackingService.initialize(this, owner)
        ShortcutPublisher.observeStore(owner)
        TermsOfUseController().observe(owner)
        // Dispatched after TermsOfUseController starts observing, so the controller is registered
        // before the request reaches the store.
        AppHolder.store.dispatch(AuthRequests.GetTermsOfUseVersion())
    }

    /**
     * Singles are built on first request and then reused. The ExoPlayer factory builds a new
     * player on each injection for the context passed in.
     */
    private fun appModule() = module {
        // Named, so the store's get(named("appIdlingResource")) below picks exactly this instance.
        single<TestIdlingResource>(named("appIdlingResource")) {
            TestIdlingResource.CountingTestIdlingResource("appIdlingResource")
        }
        // The tracking id comes from the default shared preferences and reaches TrackingService
        // through the get() below.
        single { TrackingIdStore.createTrackingId(PreferenceManager.getDefaultSharedPreferences(this@MainApplication)) }
        single { TrackingService.create(get()) }
        single<GarviraApiService> { AppConfig.createMainRetrofit().create(GarviraApiService::class.java) }
        // The terms-of-use version is served by the website host.
        single<TermsOfUseApi> { AppConfig.createStethoRetrofit().create(TermsOfUseApi::class.java) }
        // The TrackingService single is resolved once, when this single is built, and the event
        // callback forwards every analytics event to it.
        single {
            val trackingService: TrackingService = get()
            AnalyticsTracker(
                this@MainApplication,
                get(),
                get(),
                amplitudeClient = null,
                onAnalyticsEvent = { trackingService.trackEvent(it) }
            )
        }
        single { AssetsClient(this@MainApplication) }
        single { GoogleSignInProxy.proxy }
        single { WorkManager.getInstance(this@MainApplication) }
        // The initial state is what StatePersistence.initState returns, with AppState() as the
        // fallback handed to it.
        single<StoreType<AppState>> {
            StoreProxy(
                AppReducer::reduceAppState,
                StatePersistence.initState { AppState() },
                AppHolder.middlewares,
                get(named("appIdlingResource"))
            )
        }
        factory { (context: Context) -> ExoPlayer.Builder(context).build() }
    }

    /**
     * An empty builder, so WorkManager runs with its default settings.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /** Opens this app's page in the store app, or in the browser where no store app is. */
    fun openStorePage() {
        // The market URI opens the installed store app, and the https page is the fallback when no
        // activity handles it. NEW_TASK is needed because this starts from the application
        // context, not an activity.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(market)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Keeps the LoginActivity that is alive and the resumed activity in the UI state (ui.currentActivity). */
    private inner class LoginActivityTracker : ActivityLifecycleCallbacks {
        /**
         * Only the most recently created LoginActivity is kept.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (activity.javaClass.name == LOGIN_ACTIVITY) loginActivityRef = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Clears each reference only when it points to this activity, so a newer activity
            // already in place is kept.
            if (loginActivityRef?.get() === activity) loginActivityRef = null
            if (AppHolder.store.state.ui.currentActivity === activity) AppHolder.store.dispatch(UIActions.SetCurrentActivity(null))
        }

        override fun onActivityStarted(activity: Activity) {}
        /**
         * Every resume sets the current activity, and pause does not clear it. It stays set while
         * the app is in the background until that activity is destroyed.
         */
        override fun onActivityResumed(activity: Activity) {
            AppHolder.store.dispatch(UIActions.SetCurrentActivity(activity))
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
