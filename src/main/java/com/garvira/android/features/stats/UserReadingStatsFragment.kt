/*
 * Shows one user's reading statistics or reading preferences as an Epoxy list, switching between
 * them with a two-button tab group. The fragment builds an EpoxyController when its view is
 * created and keeps it in a field until the view is destroyed. The controller holds a VisualState
 * (tab, chart period, steadiness month). Each change to that state rebuilds the models and calls
 * back into fetchData with the old state, so only the data the change needs is requested from the
 * store. onStart calls fetchData with no previous state so the current screen loads in full, while
 * Props drawn from AppState decide which sections appear.
 */
package com.garvira.android.features.stats

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.ButtonGroupCells
import com.garvira.android.components.ButtonGroupCells.ButtonGroupCell
import com.garvira.android.components.ButtonGroupCells.Data as ButtonGroupData
import com.garvira.android.components.ButtonGroupCells.Item as ButtonItem
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.EmptyDataSourcePlaceholder.EmptyPlaceholderModel
import com.garvira.android.components.ReadingStatisticsWidget
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SectionMedium.SectionMediumModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.copyWithFirstDayOfMonth
import com.garvira.android.extensions.copyWithFirstDayOfWeek
import com.garvira.android.extensions.copyWithLastDayOfMonth
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.plusMonths
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.User
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

internal class UserReadingStatsFragment : EpoxyFragment(R.layout.fragment_user_reading_stats) {

    /**
     * Both factories put the user id in the arguments bundle; the userId property at the bottom
     * fails without it.
     */
    companion object {
        fun newArguments(userId: String) =
            Bundle().apply { setUserId(this, userId) }

        fun newInstance(userId: String) =
            UserReadingStatsFragment().apply { arguments = newArguments(userId) }
    }

    /**
     * A color resource, handed out as the fragment background through backgroundColorRes.
     */
    private val layoutResId = R.color.ctaOnSurfaceVariant
    /**
     * Exists only between onViewCreated and onDestroyView; null outside that window.
     */
    private var controller: EpoxyController? = null

    /**
     * Holds only what the user picked on screen, never fetched data; equality between two states
     * drives which fetches fetchData issues.
     */
    internal data class VisualState(
        val screen: Screen = Screen.STATISTICS,
        val readingsPeriod: ReadingsPeriod = ReadingsPeriod.Week.ofCurrentWeek(),
        val steadinessDate: Calendar = GregorianCalendar().copyWithFirstDayOfMonth()
    ) {
        enum class Screen { PREFERENCES, STATISTICS }
    }

    /**
     * Period shown by the readings-and-contributions chart: a week given by its start date, or a
     * whole calendar year.
     */
    internal sealed class ReadingsPeriod {
        data class Week(val startDate: Calendar) : ReadingsPeriod() {
            companion object {
                /**
                 * Starts from now and moves back to the first day of the week.
                 */
                fun ofCurrentWeek() = Week(GregorianCalendar().copyWithFirstDayOfWeek())
            }
        }

        data class Year(val year: Int) : ReadingsPeriod() {
            companion object {
                fun ofCurrentYear() = Year(GregorianCalendar().let { it[Calendar.YEAR] })
            }
        }
    }

    /**
     * Returns the controller stored in onViewCreated rather than building a new one, so it is null
     * before the view exists and after it is destroyed.
     */
    protected override fun createEpoxyController(): EpoxyController? = controller

    override fun onDestroyView() {
        // Detaches the adapter and drops the controller so nothing built for this view outlives
        // it; a recreated view gets a fresh controller with a default VisualState.
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = null
        controller = null
        super.onDestroyView()
    }

    protected override val backgroundColorRes: Int get() {
        return layoutResId
    }

    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recycler_view)
    }

    override fun onStart() {
        super.onStart()

        // onStart runs after onViewCreated, so the controller is normally present; passing null as
        // the previous state makes every section of the current screen count as changed.
        createEpoxyController()?.let { controller: EpoxyController ->
            controller.visualState.fetchData(previousVisualState = null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns off item animations, so rebuilds after a state change replace rows without
        // animated transitions.
        view.findViewById<RecyclerView>(R.id.recycler_view).itemAnimator = null

        val controller = EpoxyController(
            viewLifecycleOwner,
            userId = userId,
            getContext = { context },
            onVisualStateChanged = { visualState, previousVisualState ->
                visualState.fetchData(previousVisualState)
            }
        )
        view.findViewById<RecyclerView>(R.id.recycler_view).setAdapter(controller.adapter)
        controller.requestModelBuild()
        // Stored only after the first model build has been requested, so onStart and
        // createEpoxyController can reach it.
        this.controller = controller
    }

    /**
     * Fetch any missing data for the new visual state
     */
    private fun VisualState.fetchData(previousVisualState: VisualState?) {
        var shouldFetchAllTimeData = false
        // True whenever the screen differs, including on the first call when the previous state is
        // null. For example, switching from PREFERENCES to STATISTICS fetches today, the chart
        // ranges, the steadiness month and all-time stats.
        val shouldFetchAllData = (this.screen != previousVisualState?.screen)
        // A set, so date ranges that compare equal are sent only once in the single dispatch
        // below.
        val rangesToFetch = mutableSetOf<Pair<Calendar, Calendar>>()

        if (this.screen == VisualState.Screen.STATISTICS && shouldFetchAllData) {
            rangesToFetch += ReadingStatistics.getTodayRange()
            shouldFetchAllTimeData = true
        }

        // Also runs when only the period changed. Moving a week forward adds just seven daily
        // ranges, and a year change adds just twelve monthly ranges starting in January.
        if (this.screen == VisualState.Screen.STATISTICS &&
            (shouldFetchAllData || (this.readingsPeriod != previousVisualState?.readingsPeriod))
        ) {
            rangesToFetch += when (val period = this.readingsPeriod) {
                is ReadingsPeriod.Week ->
                    ReadingStatistics.getDailyRanges(startDate = period.startDate, length = 7)
                is ReadingsPeriod.Year ->
                    ReadingStatistics.getMonthlyRanges(
                        startYear = period.year,
                        startMonth = Calendar.JANUARY,
                        length = 12
                    )
            }
        }

        // Runs when the steadiness month changed, or when the whole screen is new, and adds one
        // daily range for each day from the first to the last day of that month.
        if (this.screen == VisualState.Screen.STATISTICS &&
            (shouldFetchAllData || (this.steadinessDate != previousVisualState?.steadinessDate))
        ) {
            val dateFrom = this.steadinessDate.copyWithFirstDayOfMonth()
            val dateTo = this.steadinessDate.copyWithLastDayOfMonth()
            rangesToFetch += ReadingStatistics.getDailyRanges(dateFrom, dateTo)
        }

        // Preferences data loads only on entering the screen; staying on this screen issues no
        // further requests.
        if (this.screen == VisualState.Screen.PREFERENCES && shouldFetchAllData) {
            rangesToFetch += ReadingStatistics.getTodayRange()
            rangesToFetch += ReadingStatistics.getYesterdayRange()

            shouldFetchAllTimeData = true
            fetchReadingPreferencesCategory()
            fetchReadingPreferencesAuthor()
            fetchReadingPreferencesHour()
        }

        // Skips the dispatch when no ranges were collected, for example on a preferences state
        // that did not change screen.
        if (rangesToFetch.isNotEmpty()) {
            fetchReadingStatistics(rangesToFetch.toList())
        }

        if (shouldFetchAllTimeData) {
            fetchAllTimeReadingStats()
        }
    }

    /**
     * Dispatches to the store; the results come back through AppState to mapStateToProps and the
     * widgets.
     */
    private fun fetchReadingStatistics(ranges: List<Pair<Calendar, Calendar>>) {
        store.dispatch(UserRequests.FetchReadingStatistics(userId, ranges))
    }

    private fun fetchAllTimeReadingStats() {
        store.dispatch(UserRequests.FetchAllTimeReadingStats(userId))
    }

    private fun fetchReadingPreferencesCategory() {
        store.dispatch(UserRequests.FetchReadingPreferencesCategory(userId))
    }

    private fun fetchReadingPreferencesHour() {
        store.dispatch(UserRequests.FetchReadingPreferencesHour(userId))
    }

    /**
     * Preferences by author are served by the all-time authors stats request.
     */
    private fun fetchReadingPreferencesAuthor() {
        store.dispatch(UserRequests.FetchAllTimeAuthorsStats(userId))
    }

    /**
     * Owns the on-screen state and turns it plus Props from the store into Epoxy models; it has no
     * fetch logic of its own and reports state changes through onVisualStateChanged.
     */
    internal class EpoxyController(
        owner: LifecycleOwner,
        private val userId: String,
        private val getContext: () -> Context?,
        private val onVisualStateChanged: (VisualState, previousVisualState: VisualState?) -> Unit
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {

        /**
         * Only this controller can assign it, always through the setter below, which every tab,
         * period and month callback uses.
         */
        var visualState = VisualState()
            private set(value) {
                val previousVisualState = field
                // The field is updated before the rebuild so buildModels reads the new state, and
                // the old value is kept to let the fetch step compare the two.
                field = value
                requestModelBuild()
                onVisualStateChanged(value, previousVisualState)
            }

        /**
         * The spacer and tab group are built on both screens; the rest depends on the selected
         * screen.
         */
        override fun buildModels() {
            SpacerModel(heightResId = R.dimen.stats_top_spacing).addTo(this)

            // Show the tabs
            ButtonGroupCell(
                ButtonGroupData(
                    style = ButtonGroupCells.ButtonStyle.LARGE_MAIN,
                    items = listOf(
                        ButtonItem(
                            titleResId = R.string.user_reading_preferences_segmented_button_L,
                            isChecked = (visualState.screen == VisualState.Screen.STATISTICS),
                        ).apply {
                            // Logs the tab tap with the user id and whether the viewed user is the
                            // signed-in one, then switches screen, which rebuilds and fetches.
                            onClick = {
                                eventReporter.logEvent("Reading Stats Clicked", mapOf("user" to userId, "mine" to if (props.isCurrentUser) "True" else "False"))
                                visualState = visualState.copy(screen = VisualState.Screen.STATISTICS)
                            }
                        },
                        ButtonItem(
                            titleResId = R.string.user_reading_preferences_segmented_button_R,
                            isChecked = (visualState.screen == VisualState.Screen.PREFERENCES),
                        ).apply {
                            onClick = {
                                eventReporter.logEvent("Reading Preferences Clicked", mapOf("user" to userId, "mine" to if (props.isCurrentUser) "True" else "False"))
                                visualState = visualState.copy(screen = VisualState.Screen.PREFERENCES)
                            }
                        }
                    )
                )
            ).addTo(this)

            when (visualState.screen) {
                VisualState.Screen.PREFERENCES -> buildPreferencesScreenModels()
                VisualState.Screen.STATISTICS -> buildStatisticsScreenModels()
            }
        }

        private fun buildPreferencesScreenModels() {
            SpacerModel(heightResId = R.dimen.stats_section_spacing).addTo(this)
            SectionMediumModel(data = SectionMedium.Data(titleResId = R.string.user_reading_preferences_header)).addTo(this)
            UserReadingPrefsWidget(owner = owner, userId = userId).addTo(this)
            SpacerModel(heightResId = R.dimen.stats_section_spacing).addTo(this)
        }

        private fun buildStatisticsScreenModels() {
            // Shown only when the user is known to have a page-count goal; null (user not yet in
            // the store) and false both hide it.
            if (props.hasReadingGoal == true) {
                SpacerModel(heightResId = R.dimen.stats_section_spacing).addTo(this)

                // The header embeds today's date in the long locale format; the title is null if
                // no context is available.
                val str = getContext()?.getString(
                    R.string.reading_stats_widget_header_title,
                    DateFormat.getDateInstance(DateFormat.LONG).format(Date())
                )
                SectionMediumModel(data = SectionMedium.Data(title = str)).addTo(this)
                ReadingStatisticsWidget(owner = owner, userId = userId).addTo(this)
            }

            SpacerModel(heightResId = R.dimen.stats_section_spacing).addTo(this)
            SectionMediumModel(data = SectionMedium.Data(titleResId = R.string.reading_activity_and_contributions_widget_header)).addTo(this)
            // The chart is hidden only for the signed-in user whose all-time stats show zero
            // reading days; for other users, or while stats are still unknown, it is shown.
            if (!props.isCurrentUser || props.hasAlreadyRead != false) {
                ButtonGroupCell(
                    ButtonGroupData(
                        style = ButtonGroupCells.ButtonStyle.MEDIUM_MAIN,
                        items = listOf(
                            ButtonItem(
                                titleResId = R.string.reading_activity_and_contributions_period_selector_week,
                                isChecked = (visualState.readingsPeriod is ReadingsPeriod.Week)
                            ).apply {
                                onClick = {
                                    visualState = visualState.copy(
                                        readingsPeriod = ReadingsPeriod.Week.ofCurrentWeek()
                                    )
                                }
                            },
                            ButtonItem(
                                titleResId = R.string.reading_activity_and_contributions_period_selector_year,
                                isChecked = (visualState.readingsPeriod is ReadingsPeriod.Year)
                            ).apply {
                                onClick = {
                                    visualState = visualState.copy(
                                        readingsPeriod = ReadingsPeriod.Year.ofCurrentYear()
                                    )
                                }
                            }
                        )
                    )
                ).addTo(this)

                SpacerModel(heightResId = R.dimen.stats_section_spacing).addTo(this)

                UserReadingsAndContributionsWidget(
                    owner = owner,
                    range = buildReadingsAndContributionsWidgetData()
                ).addTo(this)
            } else {
                // The empty-state button depends on collected books: with books it goes to
                // MY_BOOKS, otherwise, including while unknown, to EXPLORE.
                EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        subtitleResId = R.string.my_reading_preferences_no_data_msg_R,
                        imageResId = R.drawable.ic_empty_reading_stats,
                        button1 = if (props.hasCollectedBooks == true) {
                            EmptyDataSourcePlaceholder.ButtonData(
                                textResId = R.string.my_reading_preferences_no_data_cta_label_R_1
                            ).apply {
                                listener = { context: Context ->
                                    navigateToHomeTab(context, HomeTab.MY_BOOKS)
                                }
                            }
                        } else {
                            EmptyDataSourcePlaceholder.ButtonData(
                                textResId = R.string.my_reading_preferences_no_data_cta_label_R_2
                            ).apply {
                                listener = { context: Context ->
                                    navigateToHomeTab(context, HomeTab.EXPLORE)
                                }
                            }
                        }
                    )
                ).addTo(this)
            }

            // Non-null once the user object is in the store, whatever the goal value, so this
            // section waits for the user to load.
            if (props.hasReadingGoal != null) {
                SpacerModel("SteadinessSpacer", heightResId = R.dimen.stats_section_spacing).addTo(this)

                SectionMediumModel(data = SectionMedium.Data(titleResId = R.string.steadiness_header)).addTo(this)
                UserReadingStatsWidget(
                    owner = owner,
                    widgetData = buildUserPeriodData()
                ).addTo(this)
            }

            SpacerModel("ContributionsSpacer", heightResId = R.dimen.stats_section_spacing).addTo(this)
            SectionMediumModel(data = SectionMedium.Data(titleResId = R.string.reading_progress)).addTo(this)
            UserTotalContributionsWidget(
                owner = owner,
                userId = userId
            ).addTo(this)

            SpacerModel("FooterSpacer", heightResId = R.dimen.stats_section_spacing).addTo(this)
        }

        /**
         * Wraps the selected period in a StatsPeriod whose two callbacks step to the previous or
         * next period; the new state then makes fetchData load just that period.
         */
        private fun buildReadingsAndContributionsWidgetData(): StatsPeriod {
            return when (val period = visualState.readingsPeriod) {
                is ReadingsPeriod.Week -> {
                    // The lambda parameter shadows the outer period, so the callbacks read the
                    // start date from the built WeeklyPeriod.
                    StatsPeriod.WeeklyPeriod(userId, period.startDate).also { period ->
                        period.createCallback = {
                            visualState = visualState.copy(
                                readingsPeriod = ReadingsPeriod.Week(
                                    startDate = period.startDate.plusDays(-7)
                                )
                            )
                        }
                        // Steps forward seven days from the same start date.
                        period.clickCallback = {
                            visualState = visualState.copy(
                                readingsPeriod = ReadingsPeriod.Week(
                                    startDate = period.startDate.plusDays(7)
                                )
                            )
                        }
                    }
                }
                is ReadingsPeriod.Year -> {
                    StatsPeriod.MonthlyPeriod(userId, period.year).also { period ->
                        period.createCallback = {
                            visualState = visualState.copy(
                                readingsPeriod = ReadingsPeriod.Year(
                                    period.year - 1
                                )
                            )
                        }
                        // Year N becomes year N + 1.
                        period.clickCallback = {
                            visualState = visualState.copy(
                                readingsPeriod = ReadingsPeriod.Year(
                                    period.year + 1
                                )
                            )
                        }
                    }
                }
            }
        }

        /**
         * The month passed on is Calendar.MONTH, which counts from zero (JANUARY is 0).
         */
        private fun buildUserPeriodData(): UserPeriodData {
            return UserPeriodData(
                userId = userId,
                year = visualState.steadinessDate[Calendar.YEAR],
                month = visualState.steadinessDate[Calendar.MONTH]
            ).also {
                // Moves the steadiness month back by one month, which triggers a fetch of that
                // month's daily ranges.
                it.createCallback = {
                    visualState = visualState.copy(
                        steadinessDate = visualState.steadinessDate.plusMonths(-1)
                    )
                }

                // Moves the steadiness month forward by one month, with the same fetch.
                it.clickCallback = {
                    visualState = visualState.copy(
                        steadinessDate = visualState.steadinessDate.plusMonths(+1)
                    )
                }
            }
        }

        /**
         * Reads the viewed user and the all-time entry of their reading statistics. Either may be
         * absent, and then the flags derived from it become null.
         */
        protected override fun mapStateToProps(state: AppState): Props {
            val user: User? = state.users.objects[userId]
            val readingStats: ReadingStatistics? =
                state.users.statistics[userId]?.readingStatistics?.get("all-time")

            // isCurrentUser is true when the viewed id matches the signed-in id.
            return Props(
                isCurrentUser = userId == state.auth.id,
                hasReadingGoal = user?.let { it.readingObjectives?.pageCount != null },
                hasAlreadyRead = readingStats?.let { it.readingDays > 0 },
                hasCollectedBooks = readingStats?.let { it.collectedForms > 0 }
            )
        }

        /**
         * Nullable flags are three-valued: null means the backing data is not in the store yet,
         * and buildStatisticsScreenModels treats null differently per section.
         */
        internal data class Props(
            val isCurrentUser: Boolean,
            val hasReadingGoal: Boolean?,
            val hasAlreadyRead: Boolean?,
            val hasCollectedBooks: Boolean?
        )
    }

    /**
     * Throws IllegalStateException when the arguments or the stored user id are missing, for
     * instance if the fragment was created without newInstance or newArguments.
     */
    private val userId: String
        get() = checkNotNull(arguments?.getUserId())
}
