/*
 * Hosts the tabbed home screen. It inflates a binding that holds a bottom navigation bar and an
 * audio mini player, then installs a navigation graph whose start tab depends on whether the user
 * is signed in, and keeps that graph, the bar and the player in step with the store. onCreate
 * wires the focus, destination and store listeners and then processes the launch intent; later
 * intents go through onNewIntent to the same processIntent. Bar and player visibility is set in
 * two places, on destination change and on focus change, and both read the audioBookActive flag
 * that a store subscription keeps current.
 */
package com.garvira.android.tabbar

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import analytics.AnalyticsTracker
import com.garvira.android.app.GarviraMessagingService
import com.garvira.android.app.MainApplication
import com.garvira.android.extensions.bringReaderToFront
import com.garvira.android.extensions.findNavController
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getScreenName
import com.garvira.android.extensions.hasBottomNavigationView
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.setStoreRef
import com.garvira.android.extensions.shouldShowMiniPlayer
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.base.BaseActivity
import com.google.firebase.analytics.FirebaseAnalytics
import app.core.AppConfig
import app.core.PrivacyLevel
import app.binding.AudioMiniPlayerBinding
import com.garvira.android.R

class TabbarMainActivity : BaseActivity() {

    /**
     * Snapshot of the state the daily-goal dialog logic needs; readingStatsAreEnabled is true only
     * when a current user exists and has a non-null page count objective.
     */
    data class Props(
        val showDailyGoalSuccess: Boolean,
        val showDailyGoalSuccessFromYesterday: Boolean,
        val readingStatsAreEnabled: Boolean,
        val canShowDailyGoalSuccessDialog: Boolean,
    ) {
        companion object {
            fun fromState(state: AppState): Props {
                return Props(
                    showDailyGoalSuccess = state.shouldShowDailyGoalSuccess(),
                    showDailyGoalSuccessFromYesterday = state.shouldShowDailyGoalSuccessFromYesterday(),
                    readingStatsAreEnabled = state.currentUser?.readingObjectives?.pageCount != null,
                    canShowDailyGoalSuccessDialog = state.preferences.canShowDailyGoalSuccessDialog
                )
            }
        }
    }

    /**
     * Mirrors AppState.audioBookPlayer.isActive through AudioActiveSelector, so the focus and
     * destination handlers can decide mini player visibility without reading the store.
     */
    private var audioBookActive: Boolean = false

    /**
     * Set only after onCreate's early finish check has passed, so onDestroy never clears the
     * application's reference for an activity that finished before registering.
     */
    private var registeredWithApplication: Boolean = false

    override val binding
            by lazy { AudioMiniPlayerBinding.inflate(layoutInflater) }

    /**
     * Starts as the home link of the product's scheme; handleAuthIntent replaces it with the link
     * resolved from each processed intent, and processIntent reads its host.
     */
    var deepLink: Uri =
        if (AppConfig.educationProduct == PrivacyLevel.EDUCATION) Uri.parse("readeredu://home")
        else Uri.parse("readerapp://home")
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // A launcher MAIN intent that arrives while this activity is not the task root means a
        // task already exists, so this instance finishes and the existing task is shown instead;
        // test builds skip this.
        if (
            !isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.action == Intent.ACTION_MAIN &&
            !AppConfig.isTestBuild
        ) {
            finish()
            return
        } else if (
            intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
            intent.action == Intent.ACTION_MAIN && intent.extras == null &&
            savedInstanceState == null
        ) {
            // Only a launcher start with no extras and no restored state reaches this call; a
            // recreation after process death carries savedInstanceState and skips it.
            bringReaderToFront()
        }
        MainApplication.instance.setTabbarActivity(this)
        registeredWithApplication = true
        // Lets updateViewsVisibility hide the bar and mini player while an EditText holds focus.
        binding.container.viewTreeObserver.addOnGlobalFocusChangeListener { _: View?, newFocus: View? ->
            updateViewsVisibility(newFocus)
        }
        binding.spyView.listener = MainApplication.instance.spyViewListener
        // The start tab is chosen from the auth id present at creation; processIntent below may
        // replace this graph for store links.
        setupNavGraph(store.state.auth.id)
        findNavController(this).addOnDestinationChangedListener { _: NavController, navDestination: NavDestination, bundle: Bundle? ->
            updateForDestination(navDestination, bundle)
        }
        processIntent(intent)
        binding.bottomNavigationView.setupWithNavController(findNavController(this))
        // Replaces the listener installed by setupWithNavController so handleTabSelection can gate
        // tabs on auth.
        binding.bottomNavigationView.setOnNavigationItemSelectedListener(::handleTabSelection)
        // Rebuild the navigation graph on auth changes that follow an earlier auth state
        store.connect(this, AuthStateSelector) { authState, previousAuthState ->
            if (previousAuthState != null) {
                // The first callback, with no previous state, is skipped because the graph was
                // already built above from the same auth id.
                setupNavGraph(authState.id)
            }
        }
        // At most one dialog per callback: today's success wins over yesterday's, and both need
        // canShowDailyGoalSuccessDialog and reading stats enabled. For example, today false,
        // yesterday true and stats enabled dispatches the dialog with true.
        store.connect(this, ProgressPropsSelector) { props, _ ->
            if (props.canShowDailyGoalSuccessDialog) {

                if (props.showDailyGoalSuccess && props.readingStatsAreEnabled) {
                    store.dispatch(
                        FeedbackAction.ShowDailyReadingProgramSuccessDialog()
                    )

                } else if (props.showDailyGoalSuccessFromYesterday && props.readingStatsAreEnabled) {
                    store.dispatch(
                        FeedbackAction.ShowDailyReadingProgramSuccessDialog(true)
                    )
                }
            }
        }
        // The player shows only when audio is active and the current destination allows it; a null
        // current destination counts as not allowed.
        store.connect(this, AudioActiveSelector) { active, _ ->
            audioBookActive = active
            binding.audioBookMiniPlayer.visibility =
                if (active &&
                        findNavController(this).currentDestination?.shouldShowMiniPlayer ?: false) View.VISIBLE
                else View.GONE
        }
        eventReporter.setUserProperty(
            AnalyticsTracker.UserProperty.FORM_FACTOR,
            if (resources.getBoolean(R.bool.isPhone)) "Phone"
            else "Tablet"
        )
    }

    override fun onDestroy() {
        if (registeredWithApplication) {
            MainApplication.instance.setTabbarActivity(null)
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent ?: return
        // Unlike onCreate, any launcher MAIN intent brings the reader forward here, whatever its
        // extras.
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action == Intent.ACTION_MAIN) {
            bringReaderToFront()
        }
        processIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Each resume refreshes the unread notification count and today's and yesterday's reading
        // statistics; each fetch is skipped when its own id is null.
        store.state.auth.id?.let {
            store.dispatch(NotificationsRequests.FetchUnreadCount(it))
        }
        store.state.currentUser?.id?.let { id ->
            val ranges = listOf(
                ReadingStatistics.getTodayRange(),
                ReadingStatistics.getYesterdayRange()
            )
            store.dispatch(UserRequests.FetchReadingStatistics(id, ranges))
        }

        trackingService.attach(this)
        // Only night bits equal to UI_MODE_NIGHT_YES report Dark, so an undefined night mode is
        // reported as Light.
        eventReporter.setUserProperty(
            AnalyticsTracker.UserProperty.THEME,
            if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) "Dark"
            else "Light"
        )
    }

    private fun handleTabSelection(item: MenuItem): Boolean {
        val tab = HomeTab.fromMenuItemId(item.itemId)
        // Throws IllegalStateException if the menu item id maps to no HomeTab.
        check(tab != null)
        eventReporter.logEvent("Show ${tab.analyticsName}")
        // The event is logged before this check, so taps on tabs that are refused are counted too.
        // Returning false leaves the bar's selection on the previous tab while a login is
        // requested.
        if (tab.requiresAuthentication &&
            store.state.auth.token == null
        ) {
            store.dispatch(
                AuthActions.RequestLogin()
            )
            return false
        } else {
            return NavigationUI.onNavDestinationSelected(
                item,
                findNavController(this),
                false
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The mini player is attached at onStart and detached at onStop, so it is bound only while
        // the activity is started.
        binding.audioBookMiniPlayer.attach(this)
    }

    override fun onStop() {
        super.onStop()
        binding.audioBookMiniPlayer.detach()
    }

    /**
     * Each block acts only when the current destination allows that view; otherwise the visibility
     * set by updateForDestination stays as it is.
     */
    private fun updateViewsVisibility(newFocus: View?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val currentDestination = findNavController(this).currentDestination
            if (currentDestination != null && currentDestination.hasBottomNavigationView) {
                binding.bottomNavigationView.visibility =
                    if (newFocus is EditText) View.GONE else View.VISIBLE
            }
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val currentDestination = findNavController(this).currentDestination
            if (currentDestination != null && currentDestination.shouldShowMiniPlayer) {
                binding.audioBookMiniPlayer.visibility =
                    if ((newFocus is EditText) || !audioBookActive) View.GONE else View.VISIBLE
            }
        }
    }

    private fun updateForDestination(
        navDestination: NavDestination,
        bundle: Bundle?
    ) {
        // The screen name appends the bundle's text, so the same destination with different
        // arguments reports as different screens.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(
            this,
            "${navDestination.getScreenName()} $bundle",
            null
        )

        window?.hideKeyboard()
        // Each destination change resets both views from the destination's flags, undoing any
        // hiding done by the focus handler.
        binding.bottomNavigationView.visibility =
            if (navDestination.hasBottomNavigationView) View.VISIBLE else View.GONE
        binding.audioBookMiniPlayer.visibility =
            if (navDestination.shouldShowMiniPlayer && audioBookActive) View.VISIBLE else View.GONE
    }

    private fun processIntent(intent: Intent) {
        intent.getFormId()?.let { formId ->
            if (intent.action == "FORM_SHORTCUT") {
                ReaderActivity.open(this, formId)
            }
        }
        // Runs before the host check below so deepLink reflects this intent; in class-scoped
        // products without auth it is left unchanged, and the earlier value is checked.
        handleAuthIntent(intent)
        if (deepLink.host == "store") {
            // A fresh graph: NavController.setGraph does not restart at the start destination of the graph it already holds.
            val graph = findNavController(this).navInflater.inflate(R.navigation.classcode_nav_graph)
            graph.setStartDestination(R.id.tabExplore)
            val bundle = Bundle()
            // A link with host store and path /abc gives StoreRef.Id("abc"); with no path segment
            // the ref passed is null.
            bundle.setStoreRef(deepLink.lastPathSegment?.let(StoreRef::Id))
            findNavController(this).setGraph(graph, bundle)
        }
    }

    private fun setupNavGraph(authId: String?) {
        // For example, no auth id in a product that is not class-scoped starts on Explore; any
        // other case starts on News.
        val authNavGraphId =
            if (authId == null && !AppConfig.educationProduct.isClassScoped) R.id.tabExplore
            else R.id.tabNews
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.mainNavHostFragment) as NavHostFragment
        val graph =
            navHostFragment.navController.navInflater.inflate(R.navigation.classcode_nav_graph)
        graph.setStartDestination(authNavGraphId)
        // Assigning a new graph clears the back stack and opens its start destination, so an auth
        // change returns the user to the start tab.
        navHostFragment.navController.graph = graph
    }

    private fun handleAuthIntent(intent: Intent) {
        // Class-scoped products require sign-in: with no auth id, login opens and the deep link is
        // not resolved.
        if (AppConfig.educationProduct.isClassScoped && store.state.auth.id == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            store.dispatch(AuthActions.RequestLogin(null, this))
        } else {
            deepLink = intent.resolveDeepLink()
        }
    }

    /**
     * The intent's data URI is added as the "url" extra, so GarviraMessagingService.resolve sees
     * links and extras in one bundle.
     */
    private fun Intent.resolveDeepLink(): Uri {
        val extras = extras ?: Bundle()
        data?.let {
            extras.putString("url", it.toString())
        }
        return GarviraMessagingService.resolve(this@TabbarMainActivity, extras)
    }

    /**
     * Each selector maps AppState to the part that its store.connect callback receives.
     */
    private object ProgressPropsSelector : (AppState) -> Props {
        override fun invoke(appState: AppState): Props {
            return Props.fromState(appState)
        }
    }

    private object AuthStateSelector : (AppState) -> AuthState {
        override fun invoke(appState: AppState): AuthState {
            return appState.auth
        }
    }

    private object AudioActiveSelector : (AppState) -> Boolean {
        override fun invoke(appState: AppState): Boolean {
            return appState.audioBookPlayer.isActive
        }
    }
}
