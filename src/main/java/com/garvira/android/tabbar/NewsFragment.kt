/*
 * Shows the home news feed: a FeedEpoxyController lists the main feed, and this fragment supplies
 * the header widgets drawn above it. In onViewCreated, connect maps each AppState to a Props
 * snapshot and hands the new and previous snapshots to render. render dispatches data requests
 * when the signed-in user id changes, stores the snapshot, and asks the controller to rebuild. The
 * controller then calls buildHeaderEpoxyModels, which reads the stored snapshot. On API 33 and
 * later, a separate flow asks for the notification permission once the fragment is resumed, and
 * shows the rationale dialog at most once a day.
 */
package com.garvira.android.tabbar

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.tabbar.MainFragment
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CreateCourseWidget
import com.garvira.android.components.MyCoursesWidget
import com.garvira.android.components.MySchoolsWidget
import com.garvira.android.components.ReadingStatisticsWidget
import com.garvira.android.components.ResumeReadingWidget
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.features.feed.FeedEpoxyController
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.FeedType
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Shelf
import app.core.AppConfig
import java.text.DateFormat
import java.util.Date
import app.core.Logger
import com.garvira.android.R.color as Colors
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

/**
 * The feed list itself comes from FeedEpoxyController; this class only decides which header models
 * sit above it and which requests feed them.
 */
class NewsFragment : MainFragment(Layouts.fragmentNews) {

    /**
     * Encapsulates the state of this fragment
     */
    private class Props(
            val currentUserId: String?,
            val hasCourses: Boolean?,
            val hasSchools: Boolean?,
            val userAccountType: AccountType?,
            val isOffline: Boolean,
            val showReadingStatsOnHome: Boolean
    ) {

        /**
         * Compares all six fields, so two snapshots built from equal state values are equal
         * regardless of identity; hashCode must be kept in step if a field is added.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Props) return false

            if (currentUserId != other.currentUserId) return false
            if (hasCourses != other.hasCourses) return false
            if (hasSchools != other.hasSchools) return false
            if (userAccountType != other.userAccountType) return false
            if (isOffline != other.isOffline) return false
            if (showReadingStatsOnHome != other.showReadingStatsOnHome) return false

            return true
        }

        /**
         * Folds the same six fields as equals with the usual 31 multiplier, using 0 for a null
         * field and 1 or 0 for the booleans.
         */
        override fun hashCode(): Int {
            var result = currentUserId?.hashCode() ?: 0
            result = 31 * result + (hasCourses?.hashCode() ?: 0)
            result = 31 * result + (hasSchools?.hashCode() ?: 0)
            result = 31 * result + (userAccountType?.hashCode() ?: 0)
            result = 31 * result + (if (isOffline) 1 else 0)
            result = 31 * result + (if (showReadingStatsOnHome) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Props(currentUserId=" + currentUserId + ", hasCourses=" + hasCourses + ", hasSchools=" + hasSchools +
                    ", userAccountType=" + userAccountType + ", isOffline=" + isOffline +
                    ", showReadingStatsOnHome=" + showReadingStatsOnHome + ")"
        }

        companion object {
            /**
             * The nullable fields keep "not known yet" (null) apart from "known and false". For
             * example, hasCourses stays null until a LatestActivity course list with a total count
             * exists for the auth id. showReadingStatsOnHome is true only when the current user
             * has a page-count reading objective.
             */
            fun fromState(state: AppState): Props {
                return Props(
                        state.auth.id,
                        state.users.sortedCourses[state.auth.id]?.get(Course.Sort.LatestActivity)?.totalCount?.hasAny,
                        state.users.schools[state.auth.id]?.any(),
                        state.currentUser?.accountType,
                        state.ui.isOffline,
                        state.currentUser?.readingObjectives?.pageCount != null
                )
            }
        }
    }

    /**
     * Last snapshot given to render; read by buildHeaderEpoxyModels and onResume, and cleared in
     * onDestroyView while there is no view.
     */
    private var props: Props? = null

    /**
     * The header lambda is called on each model build, so it reads the current props field rather
     * than a value captured at creation.
     */
    private val feedController: FeedEpoxyController by lazy {
        FeedEpoxyController(FeedType.Main, this) { buildHeaderEpoxyModels() }
    }

    /**
     * Returns an empty header until render has stored props; models appear above the feed in the
     * order they are appended here.
     */
    private fun buildHeaderEpoxyModels(): List<EpoxyModel<*>> {
        val props = props ?: return emptyList()
        val epoxyModels = mutableListOf<EpoxyModel<*>>()

        // Every section and spacer in the header shares this one background colour.
        val backgroundResId = Colors.homeBackground

        // Daily Goal Widget
        if (props.showReadingStatsOnHome && !props.isOffline && props.currentUserId != null) {
            // The title embeds today's date in the locale's long format; if the fragment has no
            // context, the title is null.
            val title = context?.getString(
                    Strings.dailyGoalSectionTitle,
                    DateFormat.getDateInstance(DateFormat.LONG).format(Date())
            )
            epoxyModels += SectionMedium.SectionMediumModel(
                    SectionMedium.Data(
                            title = title,
                            backgroundResId = backgroundResId
                    )
            )
            // A tap logs an event and switches to the My Stats home tab.
            epoxyModels += ReadingStatisticsWidget(
                    owner = this,
                    userId = props.currentUserId,
                    onWidgetClicked = {
                        eventReporter.logEvent(
                                eventName = "Daily Goal Widget Clicked"
                        )
                        navigateToHomeTab(HomeTab.MY_STATS)
                    }
            )
            // Each spacer in the header has its own distinct key.
            epoxyModels += SpacerModel(
                    key = "ReadingStatisticsWidgetSeparator",
                    heightDp = 16f,
                    backgroundResId = backgroundResId
            )
        }

        // Resume reading widget
        epoxyModels += ResumeReadingWidget.EpoxyModel(this)
        epoxyModels += SpacerModel(
                key = "ResumeReadingWidgetSeparator",
                heightDp = 8f,
                backgroundResId = backgroundResId
        )

        // Course and school widgets only once the courses are known
        val hasCourses = props.hasCourses ?: return epoxyModels
        // Only one of the course, school or create-course widgets is added, with courses taking
        // precedence. If hasCourses is false and hasSchools is true, the schools widget is shown.
        // If both are false and the user is a TEACHER, the create widget is shown. Any null along
        // the way returns what was built so far.
        if (hasCourses) {
            epoxyModels += MyCoursesWidget.EpoxyModel(this)
            epoxyModels += SpacerModel(
                    key = "MyCoursesWidgetSeparator",
                    heightDp = 8f,
                    backgroundResId = backgroundResId
            )
        } else {
            // A null school flag means schools are not known yet, so nothing more is added.
            val hasSchools = props.hasSchools ?: return epoxyModels
            if (hasSchools) {
                epoxyModels += MySchoolsWidget.EpoxyModel(this)
                epoxyModels += SpacerModel(
                        key = "MySchoolsWidgetSeparator",
                        heightDp = 8f,
                        backgroundResId = backgroundResId
                )
            } else {
                // Users who are not teachers and have no courses or schools get no extra widget.
                if (props.userAccountType != AccountType.TEACHER) return epoxyModels
                epoxyModels += CreateCourseWidget()
                epoxyModels += SpacerModel(
                        key = "CreateCourseWidgetSeparator",
                        heightDp = 8f,
                        backgroundResId = backgroundResId
                )
            }
        }

        return epoxyModels
    }

    /**
     * POST_NOTIFICATIONS is only checked on API 33 and later. The check waits until the fragment
     * is resumed, so any dialog or system prompt appears over a visible screen.
     */
    private fun initNotificationsPermissionCheck() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        lifecycleScope.launchWhenResumed {
            val hasPermission = ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) return@launchWhenResumed

            // When the system says a rationale is due, the throttled dialog is used; otherwise the
            // permission is requested directly.
            val shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            if (shouldShowRationale) {
                maybeShowNotificationRationale()
            } else {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Registered in a property initializer, so the launcher exists from construction, before the
     * fragment is started, as the activity result API requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        handlePermissionResult(granted)
    }

    /**
     * The result is only logged; nothing else changes either way.
     */
    private fun handlePermissionResult(granted: Boolean) {
        if (granted) {
            Logger.debug("User granted permission for push notifications.")
        } else {
            Logger.info("User hasn't granted permission for push notifications.")
        }
    }

    /**
     * Requests fire only when the user id becomes non-null or differs from the previous one. For
     * example, null → "u1" dispatches, but "u1" → "u1" does not, so unrelated state updates don't
     * refetch.
     */
    private fun render(props: Props, previous: Props?) {
        // Start fetching data if the user was loaded
        if (props.currentUserId != null && props.currentUserId != previous?.currentUserId) {

            // Fetch initial books in the "Last Read" shelf
            val slug = Shelf.Slug.LAST_READ
            // Asks for at most 10 entries of the last-read shelf.
            store.dispatch(ShelvesRequests.FetchSlugShelfFormsRequest.build(props.currentUserId, slug, limit = 10))

            // Fetch previews for "My Courses" and "My Schools"
            if (AppConfig.educationProduct.isEducation) {
                // The course and school data behind hasCourses and hasSchools is requested only
                // when the product is the education one.
                store.dispatch(UserRequests.FetchCourses(props.currentUserId, Course.Sort.LatestActivity))
                store.dispatch(UserRequests.FetchSchools(props.currentUserId))
            }
        }

        // Rebuild the controller
        this.props = props
        // props must be assigned before the build request, because the header lambda reads the
        // field.
        feedController.requestModelBuild()
    }

    /**
     * The stored timestamp is written before the dialog appears, so a dismissed dialog still
     * counts toward the 24-hour wait.
     */
    private fun maybeShowNotificationRationale() {
        val context = this.context ?: return
        // Don't show the rationale again if shown already in the past 24 hours
        val lastShownTimestamp = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(PREF_KEY_NOTIFICATION_PERMISSION_RATIONALE_TIMESTAMP, 0)
        val now = System.currentTimeMillis()
        // The window is 24*60*60*1000 = 86,400,000 ms. With nothing stored, the default of 0 lies
        // far in the past, so the dialog is shown.
        if (lastShownTimestamp + 24 * 60 * 60 * 1000 > now) return
        PreferenceManager.getDefaultSharedPreferences(context).edit {
            putLong(PREF_KEY_NOTIFICATION_PERMISSION_RATIONALE_TIMESTAMP, now)
        }

        AlertDialog.Builder(context).apply {
            setTitle(Strings.notificationsRationaleTitle)
            setMessage(Strings.notificationsRationaleMessage)
            // Allow launches the system permission prompt; Dismiss only closes the dialog.
            setPositiveButton(Strings.notificationsRationaleAllow) { _, _ ->
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            setNegativeButton(Strings.notificationsRationaleDismiss, null)
        }.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetch the feed if needed
        if (savedInstanceState == null) {
            // Only a fresh creation requests the feed; a recreated fragment skips it. The dispatch
            // waits until the fragment is started.
            lifecycleScope.launchWhenStarted { store.dispatch(FeedRequests.GetFeed(FeedType.Main)) }
        }
    }

    override fun onDestroyView() {
        // Cleared before the view goes away, so a header build requested later yields no models
        // from the old snapshot.
        this.props = null
        super.onDestroyView()
    }

    /**
     * On each resume, today's and yesterday's reading statistics are requested for the known user;
     * nothing is requested while props is null.
     */
    override fun onResume() {
        super.onResume()

        // Fetch stats if needed
        props?.currentUserId?.let { userId ->
            store.dispatch(UserRequests.FetchReadingStatistics(
                    userId,
                    listOf(
                            ReadingStatistics.getTodayRange(),
                            ReadingStatistics.getYesterdayRange()
                    )
            ))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the controller save its own state alongside the fragment's.
        feedController.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Connect to the state
        connect(this.store, this.viewLifecycleOwner, { Props.fromState(it) }) { props, previous ->
            render(props, previous)
        }
        // Started after the view and state connection are set up.
        initNotificationsPermissionCheck()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Restore the epoxy controller, then assign the epoxy adapter to the RecyclerView
        feedController.onRestoreInstanceState(savedInstanceState)
        // Skipped quietly if there is no view or no view with that id.
        view?.findViewById<RecyclerView>(Ids.recyclerView)?.run {
            adapter = feedController.adapter
        }
    }

    companion object {
        /**
         * Holds the time in milliseconds when the rationale dialog was last shown.
         */
        private const val PREF_KEY_NOTIFICATION_PERMISSION_RATIONALE_TIMESTAMP =
                "notifications_permission_rationale_timestamp"
    }
}
