/*
 * Shows a user's reading statistics for one week or one year: a bar chart of pages read and six
 * contribution counters, each with an optional count for today. mapStateToProps looks up per-range
 * statistics for the user in AppState and folds them into Props. render draws the chart from those
 * Props and fills the counters. onViewInflated sets up the chart's styling and the fixed click
 * targets once. bind sets the period-specific header, navigation buttons and x-axis labels, and
 * unbind clears the date button listeners and hides the spinner.
 */
package com.garvira.android.features.stats

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.model.GradientColor
import com.garvira.android.R
import com.garvira.android.extensions.animateAlpha
import com.garvira.android.extensions.clearTime
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.getResourceDimension
import com.garvira.android.extensions.isSameWeek
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.setDate
import com.garvira.android.features.stats.StatsPeriod.MonthlyPeriod
import com.garvira.android.features.stats.StatsPeriod.WeeklyPeriod
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.RoundedBarChartRenderer
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.StatsView
import kotlinx.android.synthetic.main.user_readings_and_contributions_widget.view.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.max

/**
 * The widget is built for one fixed StatsPeriod, which is either a WeeklyPeriod or a
 * MonthlyPeriod. Every later branch on data picks daily or monthly behaviour from this value.
 */
class UserReadingsAndContributionsWidget(owner: LifecycleOwner, private val range: StatsPeriod) :
    StoreEpoxyModel<UserReadingsAndContributionsWidget.Props>(owner, R.layout.user_readings_and_contributions_widget) {

    /**
     * Every statistic can be null. A null total means the statistics are not fully available. A
     * null today count means the period does not contain today or has no entry for today.
     */
    data class Props(
        val isCurrentUser: Boolean,
        val dailyPageCountGoal: Int?,
        val pageCountData: List<Int>?,
        val totalAnnotationsCount: Int?,
        val todayAnnotationsCount: Int?,
        val totalReactionsCount: Int?,
        val todayReactionsCount: Int?,
        val totalColorHighlightsCount: Int?,
        val todayColorHighlightsCount: Int?,
        val totalCollectedBooksCount: Int?,
        val todayCollectedBooksCount: Int?,
        val totalBookstoreVisitsCount: Int?,
        val todayBookstoreVisitsCount: Int?,
        val totalBookReviewsCount: Int?,
        val todayBookReviewsCount: Int?
    )

    override val data: StatsPeriod
        get() = range

    init {
        // The id includes the period's string form, so models for periods with different string
        // forms get different ids.
        id("UserReadingsAndContributionsWidget", data.toString())
    }

    /**
     * The pill appears only when today's count is at least 1. For today = 3 it shows the
     * stats_today text with 3; for 0 or null no pill is shown. The total is passed through
     * unchanged, including null.
     */
    private fun createStatsItem(context: Context, total: Int?, today: Int?): StatsView.Data {
        return StatsView.Data(
            total, pillText = today?.takeIf { it >= 1 }?.let {
                context.getString(R.string.stats_today, today)
            })
    }

    /**
     * Builds placeholder bar values: 7 zeros for a week (one per day) or 12 zeros for a year (one
     * per month). These match the range counts used in mapStateToProps, so the empty chart has the
     * same number of bars as a real one.
     */
    private fun createZeroPageCounts(period: StatsPeriod) =
        when (period) {
            is WeeklyPeriod -> ArrayList<Int>(7).apply {
                for (i in 0..6) {
                    add(0)
                }
            }
            is MonthlyPeriod -> ArrayList<Int>(12).apply {
                for (i in 0..11) {
                    add(0)
                }
            }
        }

    /**
     * Fills the six counters from Props and then fades each one in with animateAlpha.
     */
    private fun bindStats(props: Props, view: View) {
        view.findViewById<StatsView>(R.id.annotationsStatsView).bind(
            createStatsItem(view.context, props.totalAnnotationsCount, props.todayAnnotationsCount))
        view.findViewById<StatsView>(R.id.reactionsStatsView).bind(
            createStatsItem(view.context, props.totalReactionsCount, props.todayReactionsCount))
        view.findViewById<StatsView>(R.id.highlightsStatsView).bind(
            createStatsItem(view.context, props.totalColorHighlightsCount, props.todayColorHighlightsCount))
        // The collected-books click handler is set here rather than in onViewInflated because its
        // target depends on props.isCurrentUser. The current user goes to the MY_BOOKS home tab;
        // anyone else opens that user's BOOKS tab.
        view.findViewById<StatsView>(R.id.collectedBooksView).apply {
            bind(
                createStatsItem(view.context, props.totalCollectedBooksCount, props.todayCollectedBooksCount))
            setOnClickListener {
                if (props.isCurrentUser) {
                    view.context.navigateToHomeTab(HomeTab.MY_BOOKS)
                } else {
                    view.context.openUser(this@UserReadingsAndContributionsWidget.data.userId, UserFragment.UserTab.BOOKS)
                }
            }
        }
        view.findViewById<StatsView>(R.id.bookstoreVisitsStatsView).bind(
            createStatsItem(view.context, props.totalBookstoreVisitsCount, props.todayBookstoreVisitsCount))
        view.findViewById<StatsView>(R.id.reviewsStatsView).bind(
            createStatsItem(view.context, props.totalBookReviewsCount, props.todayBookReviewsCount))

        listOf<StatsView>(
            view.findViewById(R.id.annotationsStatsView),
            view.findViewById(R.id.reactionsStatsView),
            view.findViewById(R.id.highlightsStatsView),
            view.findViewById(R.id.collectedBooksView),
            view.findViewById(R.id.bookstoreVisitsStatsView),
            view.findViewById(R.id.reviewsStatsView)
        ).forEach {
            it.animateAlpha()
        }
    }

    /**
     * Rebuilds the chart's data, goal line, y-axis maximum and legend on every call, then animates
     * and redraws. Callers must pass a non-empty list; an empty one makes check throw
     * IllegalStateException.
     */
    private fun bindPageChart(view: View, pageCountData: List<Int>, dailyPageCountGoal: Int?) {
        check(pageCountData.isNotEmpty())

        val data2 = ArrayList<IBarDataSet>()

        // Monthly bars are compared against a 30-day goal
        val goal = when (data) {
            is WeeklyPeriod -> dailyPageCountGoal
            is MonthlyPeriod -> dailyPageCountGoal?.times(30)
        }

        // One bar per value, with x equal to its index, so a week uses x = 0..6 and a year uses x
        // = 0..11. All bars are plotted against the right axis, the only axis enabled in
        // onViewInflated.
        data2.add(BarDataSet(pageCountData.mapIndexed { index, count -> BarEntry(index.toFloat(), count.toFloat()) },
            view.resources.getString(R.string.stats_pages))
            .apply {
                // A bar gets the goal gradient when a goal exists and its value is below it;
                // otherwise it gets the normal gradient. With a weekly goal of 20, a day with 12
                // pages gets the goal colours and a day with 25 gets the normal ones.
                gradientColors = pageCountData.map {
                    if (goal != null && it < goal) {
                        GradientColor(
                            ContextCompat.getColor(view.context, R.color.user_daily_page_count_goal_start_color),
                            ContextCompat.getColor(view.context, R.color.user_daily_page_count_goal_end_color))
                    } else {
                        GradientColor(
                            ContextCompat.getColor(view.context, R.color.user_daily_page_count_start_color),
                            ContextCompat.getColor(view.context, R.color.user_daily_page_count_end_color))
                    }
                }

                setDrawValues(false)
                axisDependency = YAxis.AxisDependency.RIGHT
            })

        // Invisible data set with a single entry at the origin
        data2.add(
            BarDataSet(listOf(BarEntry(0f, 0f)), null).apply {
                colors = listOf(ContextCompat.getColor(view.context, android.R.color.transparent))
                setDrawValues(false)
                axisDependency = YAxis.AxisDependency.RIGHT
            })

        val data = BarData(data2.toList())
        // Bar width is in x-axis units, where one unit is the gap between neighbouring bars.
        data.barWidth = when (this.data) {
            is WeeklyPeriod -> 0.385f
            is MonthlyPeriod -> 0.435f
        }
        view.pageCountChart.data = data
        // Asks for one label per bar without forcing exact spacing.
        view.pageCountChart.xAxis.setLabelCount(pageCountData.size, false)
        view.pageCountChart.axisRight.apply {
            // Old limit lines are removed first; otherwise each render would stack another goal
            // line.
            removeAllLimitLines()
            if (goal != null && goal > 0) {
                addLimitLine(LimitLine(goal.toFloat()).apply {
                    lineColor = ContextCompat.getColor(view.context, R.color.window_background)
                    lineWidth = 2f
                    typeface = ResourcesCompat.getFont(view.context, R.font.nunito_sans_bold)
                    textSize = view.resources.getResourceDimension(R.dimen.caption_default_text_size)
                    textColor = ContextCompat.getColor(view.context, R.color.window_background)
                })
            }
        }
        // The top of the axis is the largest of 1.1 × goal, the highest bar, and 5. With a weekly
        // goal of 20 and a maximum of 15 pages, the top is 22, leaving room above the goal line.
        // With no goal and a maximum of 3, it is 5, so tiny values don't fill the chart.
        view.pageCountChart.axisRight.axisMaximum = max(1.1f * (goal ?: 0), max(pageCountData.maxOrNull()?.toFloat() ?: 0f, 5f))

        val custom = ArrayList<LegendEntry>()
        // A custom legend replaces the one built from the data sets, so the transparent set gets
        // no legend entry. The goal entry is added only for a positive goal, matching the limit
        // line above.
        custom.add(LegendEntry(view.resources.getString(R.string.stats_pages), Legend.LegendForm.SQUARE, 8f, 0f, null,
            ContextCompat.getColor(view.context, R.color.user_daily_page_count_start_color)))
        if (goal != null && goal > 0) {
            custom.add(LegendEntry(view.resources.getString(R.string.stats_goal), Legend.LegendForm.SQUARE, 8f, 0f, null, ContextCompat.getColor(view.context, R.color.daily_page_count_goal_color)))
        }
        view.pageCountChart.legend.setCustom(custom)

        view.pageCountChart.apply {
            // The x and y animations both run for 300 ms. Y uses the accelerating curve defined at
            // the bottom of this class, so bars grow slowly at first.
            animateX(300, Easing.Linear)
            animateY(300, AccelerateEasing())
        }

        view.pageCountChart.invalidate()
    }


    override fun bind(view: View) {
        super.bind(view)

        // Used as the reference for deciding whether the shown period is the current one.
        val now = GregorianCalendar()
        view.dateBackButton.setOnClickListener {
            // The back button invokes the period's createCallback and the forward button its
            // clickCallback; either may be null, in which case nothing happens.
            data.createCallback?.invoke(view.context)
        }
        view.dateForwardButton.setOnClickListener {
            data.clickCallback?.invoke(view.context)
        }

        when (data) {
            is WeeklyPeriod -> {
                // For the current week the header uses fixed text and forward is disabled, since
                // there is no later week to show.
                if (data.startDate.isSameWeek(now)) {
                    view.findViewById<TextView>(R.id.dateHeaderTextView).text = view.resources.getString(
                        R.string.read_and_write_this_week)
                    view.dateForwardButton.isEnabled = false
                } else {
                    val sixDaysLater = data.startDate.plusDays(6)
                    // The year is shown if the week crosses a year boundary or its last day is not
                    // in the current year. For example, a week from 29 Dec to 4 Jan always shows
                    // years.
                    val formatOptions = DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH or if (data.startDate[Calendar.YEAR] != sixDaysLater[Calendar.YEAR] || sixDaysLater[Calendar.YEAR] != now[Calendar.YEAR]) DateUtils.FORMAT_SHOW_YEAR else 0
                    view.dateHeaderTextView.text = DateUtils.formatDateRange(view.context,
                        data.startDate.timeInMillis,
                        sixDaysLater.timeInMillis,
                        formatOptions)
                    view.dateForwardButton.isEnabled = true
                }
            }
            is MonthlyPeriod -> {
                // The "yyyy" pattern formats only the year, so the header shows just the year
                // number.
                view.dateHeaderTextView.text =
                    SimpleDateFormat("yyyy", Locale.getDefault()).format(GregorianCalendar().apply { setDate((data as MonthlyPeriod).year, 0, 1) }.time)
                // Forward is enabled only for years before the current one.
                view.dateForwardButton.isEnabled = (data as MonthlyPeriod).year < now[Calendar.YEAR]
            }
        }

        // The x-axis labels follow the period: weekdays counted from the week's start date, or
        // months of the year.
        view.pageCountChart.xAxis.valueFormatter = when (data) {
            is WeeklyPeriod -> WeekdayAxisFormatter(data.startDate)
            is MonthlyPeriod -> MonthAxisFormatter((data as MonthlyPeriod).year)
        }
    }

    /**
     * Runs when the view is inflated rather than on each bind: it sets the chart's fixed styling
     * and the click targets that do not depend on Props.
     */
    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        view.pageCountChart.apply {
            description = null
            setExtraBottomOffset(16f)
            // Touch is disabled, so the chart cannot be panned, zoomed or highlighted.
            setTouchEnabled(false)
            xAxis.apply {
                isEnabled = true
                typeface = ResourcesCompat.getFont(view.context, R.font.nunito_sans_regular)
                textSize = view.resources.getResourceDimension(R.dimen.caption_default_text_size)
                textColor = ContextCompat.getColor(view.context, R.color.primary_text_color)
                position = XAxis.XAxisPosition.BOTTOM
                setDrawGridLines(false)
                setDrawAxisLine(false)
            }
            axisLeft.apply {
                // Only the right axis is shown, matching the RIGHT dependency of every data set.
                isEnabled = false
            }
            axisRight.apply {
                isEnabled = true
                typeface = ResourcesCompat.getFont(view.context, R.font.nunito_sans_regular)
                textSize = view.resources.getResourceDimension(R.dimen.caption_default_text_size)
                textColor = ContextCompat.getColor(view.context, R.color.primary_text_color)
                setDrawAxisLine(false)
                setLabelCount(4, false)
                // A granularity of 1 keeps y-axis steps at whole page counts.
                granularity = 1f
                gridColor = ContextCompat.getColor(view.context, R.color.separator_color)
                gridLineWidth = 1f
            }
            legend.apply {
                typeface = ResourcesCompat.getFont(view.context, R.font.nunito_sans_regular)
                textSize = view.resources.getResourceDimension(R.dimen.caption_default_text_size)
                textColor = ContextCompat.getColor(view.context, R.color.secondary_text_color)
                setXEntrySpace(16f)
            }
            // The renderer is replaced with RoundedBarChartRenderer, using a 4 dp radius converted
            // to pixels.
            renderer = RoundedBarChartRenderer(this, animator, viewPortHandler, view.context.dpToPx(4f))
        }

        view.findViewById<StatsView>(R.id.annotationsStatsView).apply {
            // Annotations, reactions and highlights all open the same HIGHLIGHTS tab of the user.
            setOnClickListener { view.context.openUser(this@UserReadingsAndContributionsWidget.data.userId, UserFragment.UserTab.HIGHLIGHTS) }
        }

        view.findViewById<StatsView>(R.id.reactionsStatsView).apply {
            setOnClickListener { view.context.openUser(this@UserReadingsAndContributionsWidget.data.userId, UserFragment.UserTab.HIGHLIGHTS) }
        }
        view.findViewById<StatsView>(R.id.highlightsStatsView).apply {
            setOnClickListener { view.context.openUser(this@UserReadingsAndContributionsWidget.data.userId, UserFragment.UserTab.HIGHLIGHTS) }
        }
        view.findViewById<StatsView>(R.id.bookstoreVisitsStatsView).apply {
            setOnClickListener { view.context.navigateToHomeTab(HomeTab.EXPLORE) }
        }
        view.findViewById<StatsView>(R.id.reviewsStatsView).apply {
            setOnClickListener { view.context.openUser(this@UserReadingsAndContributionsWidget.data.userId, UserFragment.UserTab.REVIEWS) }
        }
    }

    override fun unbind(view: View) {
        // The date button listeners are cleared and the spinner is hidden before the base class
        // unbinds.
        view.dateBackButton.setOnClickListener(null)
        view.dateForwardButton.setOnClickListener(null)
        view.pageCountSpinner.isVisible = false
        super.unbind(view)
    }

    /**
     * Works on one statistics entry per range: 7 daily ranges from the week's start date, or 12
     * monthly ranges for the year starting at month 0.
     */
    override fun mapStateToProps(state: AppState): Props {
        val userState = state.users.statistics[data.userId]
        val dateRanges = when (data) {
            is WeeklyPeriod -> ReadingStatistics.getDailyRanges(data.startDate, 7)
            is MonthlyPeriod -> ReadingStatistics.getMonthlyRanges((data as MonthlyPeriod).year, 0, 12)
        }
        // mapNotNull drops missing ranges, and takeIf turns the whole list into null unless every
        // range was found. If one day of the week is missing, all totals become null and render
        // shows the loading state.
        val readingStatistics = dateRanges.mapNotNull {
            userState?.readingStatistics?.get(ReadingStatistics.getRangeKey(it.first, it.second))
        }.takeIf { it.size == dateRanges.size }

        // The time of day is cleared so today can be compared with the period's start and end
        // dates.
        val now = GregorianCalendar().apply { clearTime() }
        val todayReadingStatistics = userState?.readingStatistics
        // Today's entry is used only when the shown period contains today; otherwise every today
        // count becomes null and no pills appear.
        val todayStatistics = if (data.startDate <= now && now <= data.endDate) todayReadingStatistics?.get(ReadingStatistics.getTodayKey()) else null

        // isCurrentUser is true only when the widget's user id equals the signed-in id. The daily
        // goal comes from the user's readingObjectives page count.
        return Props(data.userId == state.auth.id,
            state.users.objects[data.userId]?.readingObjectives?.pageCount,
            readingStatistics?.map { it.reading?.sumBy { it.pagesRead } ?: 0 },
            readingStatistics?.flatMap { it.reading ?: emptyList() }?.sumBy { it.annotations },
            todayStatistics?.reading?.sumBy { it.annotations },
            readingStatistics?.flatMap { it.reading ?: emptyList() }?.sumBy { it.reactions },
            todayStatistics?.reading?.sumBy { it.reactions },
            readingStatistics?.flatMap { it.reading ?: emptyList() }?.sumBy { it.highlights },
            todayStatistics?.reading?.sumBy { it.highlights },
            readingStatistics?.sumBy { it.collectedForms },
            todayStatistics?.collectedForms,
            readingStatistics?.sumBy { it.bookstoreVisits },
            todayStatistics?.bookstoreVisits,
            readingStatistics?.sumBy { it.reviews },
            todayStatistics?.reviews)
    }

    /**
     * There are three states. Null data shows zero bars at half opacity with the spinner. All
     * values ≤ 0 show zero bars at half opacity with the no-readings label. Otherwise the real
     * bars are shown at full opacity. The chart is rebuilt in every case, so the goal line and
     * legend are always present.
     */
    override fun render(props: Props, previousProps: Props?, view: View) {
        val pageCountData = props.pageCountData
        if (pageCountData == null) {
            bindPageChart(view, createZeroPageCounts(data), props.dailyPageCountGoal)
            view.pageCountChart.alpha = 0.5f
            view.pageCountSpinner.isVisible = true
            view.noReadingsForPeriodLabel.isVisible = false
        } else if (pageCountData.all { it <= 0 }) {
            bindPageChart(view, createZeroPageCounts(data), props.dailyPageCountGoal)
            view.pageCountChart.alpha = 0.5f
            view.pageCountSpinner.isVisible = false
            view.noReadingsForPeriodLabel.isVisible = true
        } else {
            bindPageChart(view, pageCountData, props.dailyPageCountGoal)
            view.pageCountChart.alpha = 1f
            view.pageCountSpinner.isVisible = false
            view.noReadingsForPeriodLabel.isVisible = false
        }

        // The counters are filled after the chart in every state, and their null values are passed
        // on to StatsView.
        bindStats(props, view)
    }

    /**
     * Adapts Android's AccelerateInterpolator with a factor of 1.2 to the chart library's easing
     * interface. Each animation progress value is passed straight to the interpolator.
     */
    private class AccelerateEasing : Easing.EasingFunction {
        private val interpolator = AccelerateInterpolator(1.2f)
        override fun getInterpolation(input: Float): Float {
            return interpolator.getInterpolation(input)
        }
    }
}
