/*
 * Gives every app test a start as if in a new process: before each test it reruns the startup
 * provider, empties the app's dialog queue, and resets the backend and the flavour. After each
 * test it drains requests, the main looper and WorkManager, so nothing leaks into the next test.
 * The waits poll: they idle the main looper, check a condition and sleep briefly, while the app's
 * requests run on worker threads. The flavour and backend data must be set before launchApp, and
 * sign-in must happen before screens that need a session.
 */
package com.garvira.android.testing

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import app.core.AppHolder
import app.core.FeedbackController
import app.core.TestIdlingResource
import com.garvira.android.BuildConfig
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.rekotlin.StoreType
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BackendServer
import stubs.server.StoredUser

/**
 * Base of the app's tests: the app starts from MainApplication under Robolectric and talks to the
 * backend stand-in, which starts afresh for each test. The flavour is public unless a test says
 * otherwise (before the activity it starts).
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    /**
     * One shared instance across tests; the reset in startAfresh keeps each test's data apart.
     */
    protected val backend: BackendServer get() = BackendServer.shared
    /**
     * Looked up on every access, so it returns the store of the current test's application.
     */
    protected val store: StoreType<AppState> get() = AppHolder.store

    @Before
    fun startAfresh() {
        // Runs first, so that startup components such as WorkManager exist for this test's
        // application.
        runStartupProvider()
        // The app's dialog queue is process state too: a dialog a test left open stays out of the next one.
        FeedbackController::class.java.run {
            // Both fields are static, which is why the receiver passed is null.
            getDeclaredField("currentDialog").apply { isAccessible = true }.set(null, null)
            (getDeclaredField("dialogQueue").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
        // Cleared before each test, so data a previous test added is gone.
        backend.reset()
        // Sets the public flavour that the class comment describes; useEducationFlavour replaces
        // it within a test.
        BuildConfig.FLAVOR_environment = "gp"
    }

    @After
    fun settle() {
        // Requests still running would count down the next test's idling counter (the app looks
        // it up in the current Koin): let them end here.
        runCatching { waitForIdle(10_000) }
        // Background actions (a snackbar, say) are not counted: let the main looper stay quiet a
        // moment, so nothing they post lands in the next test before its application exists.
        var quietSince = System.currentTimeMillis()
        // Loops until the looper has stayed idle for 250 ms in a row; any pending message restarts
        // that window.
        while (System.currentTimeMillis() - quietSince < 250) {
            if (!shadowOf(Looper.getMainLooper()).isIdle) quietSince = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A request the app cancelled may still be running and count down once more when it ends:
        // stop the queued work and let running workers end here too.
        runCatching {
            // The cancel is awaited through its result future before checking for running workers.
            val work = GlobalContext.get().get<WorkManager>().apply { cancelAllWork().result.get() }
            // Polls until no worker is in the RUNNING state, giving up after 10 s.
            waitUntil(10_000) { work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty() }
        }
        // WorkManager is a process-wide singleton: the next test's application gets its own, as a
        // new process would.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Makes an account on the backend ([setUp] may give it more there), then signs it in through the
     * app's own password sign-in request.
     */
    protected fun signInAs(username: String = "reader", setUp: (StoredUser) -> Unit = {}): StoredUser {
        // setUp runs after registration and before sign-in, so whatever it adds is already there
        // when the app loads the session.
        val user = backend.state.register(username, "password1", "$username@example.com").also(setUp)
        store.dispatch(AuthRequests.AuthenticatePassword(username, "password1"))
        // Returns only once the app's store holds this user's id.
        waitUntil { store.state.auth.userId == user.id }
        return user
    }

    /** Starts the app from its launcher intent, as a user does. */
    protected fun launchApp(): TabbarMainActivity = Robolectric.buildActivity(
        TabbarMainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup().get()

    protected fun useEducationFlavour() {
        BuildConfig.FLAVOR_environment = "edu"
    }

    /** Runs the main looper until [condition] holds, while the app's requests run on their threads. */
    protected fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // The looper is idled before each check so that posted results run; the condition is
        // checked before the deadline, so one that holds at the deadline still passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for the app")
            Thread.sleep(5)
        }
    }

    /** Waits until the app has no request in flight and the main looper is idle. */
    protected fun waitForIdle(timeoutMs: Long = 30_000) {
        // The idling resource comes from the current Koin context, so it is looked up on each call
        // and belongs to this test's application.
        val idling = GlobalContext.get().get<TestIdlingResource>(named("appIdlingResource"))
        // Both must hold at once, because a request that has just finished may still post its
        // result to the looper.
        waitUntil(timeoutMs) { idling.isIdleNow && shadowOf(Looper.getMainLooper()).isIdle }
    }
}

/** The texts of the visible text views under [view], in layout order. */
fun visibleTexts(view: android.view.View): List<String> = when {
    // Checks only the view's own visibility, not its ancestors', so callers pass a root.
    view.visibility != android.view.View.VISIBLE -> emptyList()
    // Blank texts are dropped after trimming.
    view is android.widget.TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
    view is android.view.ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Android's startup provider (see the manifest) runs when the app starts; Robolectric creates no
 * manifest providers, so the host does it, for each test's new application (the startup library's
 * registry is static and would keep the first one).
 */
fun runStartupProvider() {
    // Android names an application's process after its package unless the manifest says otherwise;
    // WorkManager runs its in-process scheduler only in that process.
    RuntimeEnvironment.getApplication().applicationInfo.apply { if (processName == null) processName = packageName }
    // ProcessLifecycleOwner is process-wide too: it starts afresh with each test's application, as
    // in a new process (the tests leave their activities running).
    val owner = ProcessLifecycleOwner.get()
    ProcessLifecycleOwner::class.java.run {
        // Zero counters and both flags set to true put the owner in its state from before any
        // activity started, so the next activity start sends lifecycle events again.
        listOf("startedCounter", "resumedCounter").forEach { getDeclaredField(it).apply { isAccessible = true }.setInt(owner, 0) }
        listOf("pauseSent", "stopSent").forEach { getDeclaredField(it).apply { isAccessible = true }.setBoolean(owner, true) }
    }
    // Clearing the static instance makes the provider build a new initializer for the current
    // application.
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // Creates the provider under the authority the manifest gives it, which runs the startup
    // initializers.
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.garvira.android.androidx-startup")
}
