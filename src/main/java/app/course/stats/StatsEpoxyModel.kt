/*
 * Renders a course statistics card that shows four counters, a line chart of reading activity and
 * a grouped bar chart of contributions, all drawn from the immutable Data snapshot passed in at
 * construction. bind first applies fixed styling to both charts and shows their progress spinners.
 * It then fills the counters and hands each chart to its own bind helper. Each helper replaces the
 * spinner with the chart only when its series is non-null and its update time matches endTime
 * divided by 1000. Otherwise the spinner stays up. unbind resets the counters to null and clears
 * both charts so a recycled view starts empty.
 */
package app.course.stats

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.garvira.android.models.AccountType
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.ui.base.views.StatsView
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

/**
 * The layout is fixed to R.layout.course_stats. data is the only input read during binding, so a
 * changed snapshot needs a new model instance.
 */
class StatsEpoxyModel(private val courseId: String, override val data: Data) :
    BaseEpoxyModel(R.layout.course_stats) {
    init {
        // Combines the model name with courseId into the Epoxy id, so stats cards for different
        // courses get distinct ids.
        id("StatsEpoxyModel", courseId)
    }

    /**
     * Builds one styled line series for the activity chart. Both activity branches create their
     * series here, so they share the curve mode, the 4f width, the small circles in the same
     * colour and the value formatter. Only the colour, the axis side and the dash flag differ.
     */
    private fun createLineDataSet(
        values: List<Entry>,
        title: String,
        color: Int,
        axis: YAxis.AxisDependency,
        dashed: Boolean = false
    ) =
        LineDataSet(values, title).apply {
            setMode(LineDataSet.Mode.HORIZONTAL_BEZIER)
            setColor(color)
            setHighLightColor(color)
            setLineWidth(4f)
            setCircleRadius(2f)
            setCircleHoleColor(color)
            setCircleColors(listOf(color))
            setAxisDependency(axis)
            setValueFormatter(StatsValueFormatter())
            if (dashed) {
                // Draws 16px dashes separated by 4px gaps, starting at phase 0. The averaged
                // reading series is the only caller that passes dashed = true.
                enableDashedLine(16f, 4f, 0f)
            }
        }

    /**
     * Builds three bar series (comments, highlights, notes) with one bar per contribution item,
     * placed at x = list index. Each bar totals every user count across every thread of that kind.
     */
    private fun bindContributionsChart(
        root: View,
        contributions: List<CourseContributionItem>?,
        updatedTime: Long?
    ) {
        val greyColor =
            ResourcesCompat.getColor(root.resources, R.color.chart_primary, null)
        val blueColor =
            ResourcesCompat.getColor(root.resources, R.color.chart_blue, null)
        val purpleColor =
            ResourcesCompat.getColor(root.resources, R.color.chart_purple, null)
        // The chart is drawn only when the contributions timestamp equals endTime integer-divided
        // by 1000. For example, endTime 5999 gives 5, which matches updatedTime 5. If endTime is
        // null, the division yields null, so only a null updatedTime matches it. A mismatch or a
        // null list keeps the spinner showing.
        if (updatedTime == data.endTime?.div(1000) && contributions != null) {
            // A null users list or a null count adds 0. Threads with user counts [2, null] plus a
            // thread with null users give a bar of 2.
            val comments = contributions.mapIndexed { index, course ->
                BarEntry(
                    index.toFloat(),
                    course.comments.sumOf { thread ->
                        thread.users?.sumOf { user ->
                            user.count ?: 0
                        } ?: 0
                    }.toFloat()
                )
            }
            val commentsDataSet =
                BarDataSet(comments, root.context.getString(R.string.comments)).apply {
                    setColor(greyColor)
                    setValueFormatter(StatsValueFormatter())
                }
            val highlights = contributions.mapIndexed { index, course ->
                BarEntry(index.toFloat(),
                    course.highlights.sumOf { thread ->
                        thread.users?.sumOf { user ->
                            user.count ?: 0
                        } ?: 0
                    }.toFloat())
            }
            val highlightsDataSet =
                BarDataSet(highlights, root.context.getString(R.string.highlights)).apply {
                    setColor(blueColor)
                    setValueFormatter(StatsValueFormatter())
                }
            val notes = contributions.mapIndexed { index, course ->
                BarEntry(
                    index.toFloat(),
                    course.notes.sumOf { thread ->
                        thread.users?.sumOf { user ->
                            user.count ?: 0
                        } ?: 0
                    }.toFloat()
                )
            }
            val notesDataSet =
                BarDataSet(notes, root.context.getString(R.string.notes)).apply {
                    setColor(purpleColor)
                    setValueFormatter(StatsValueFormatter())
                }

            // The x-axis labels are each item's time.date, indexed the same way as the bar
            // entries. The chain sets the formatter, then discards the chart and builds the
            // BarData, which it passes to setData on the same chart.
            root.findViewById<BarChart>(R.id.contributionsChart).apply {
                xAxis.setValueFormatter(
                    contributions.map { card -> card.time.date }
                        .let(::DateAxisFormatter)
                )
            }.let {
                BarData(commentsDataSet, highlightsDataSet, notesDataSet).apply {
                    // The three bars are 0.3 wide with zero bar spacing and a 0.1 group space, so
                    // each group spans 3 × 0.3 + 0.1 = 1.0. That matches the spacing of 1 between
                    // x indices. Changing either number breaks that alignment.
                    setBarWidth(0.3f)
                }
            }.let(root.findViewById<BarChart>(R.id.contributionsChart)::setData)
            root.findViewById<ProgressBar>(R.id.contributionsProgress).visibility = View.GONE
            root.findViewById<BarChart>(R.id.contributionsChart).visibility = View.VISIBLE
            // Grouping works on data already set on the chart, so this call has to come after
            // setData. It starts the first group at x = 0.
            root.findViewById<BarChart>(R.id.contributionsChart).groupBars(0f, 0.1f, 0f)
            root.findViewById<BarChart>(R.id.contributionsChart).invalidate()
        } else {
            root.findViewById<ProgressBar>(R.id.contributionsProgress).visibility = View.VISIBLE
            root.findViewById<BarChart>(R.id.contributionsChart).visibility = View.GONE
        }
    }

    /**
     * Chooses one of two pairs of line series. The pair's first element appears only for teachers,
     * while its second element is always drawn.
     */
    private fun bindActivityChart(
        root: View,
        globalActivity: List<CourseLeaderboardItem>?,
        globalActivityUpdatedTime: Long?,
        studentActivity: List<CourseLeaderboardItem>?,
        selectedStudent: String?,
        accountType: AccountType?
    ) {
        val primaryColor =
            ResourcesCompat.getColor(root.resources, R.color.chart_primary, null)
        val blueColor =
            ResourcesCompat.getColor(root.resources, R.color.chart_blue, null)
        val greenColor =
            ResourcesCompat.getColor(root.resources, R.color.chart_green, null)
        // Uses the same timestamp rule as the contributions chart, but checks
        // globalActivityUpdatedTime and requires globalActivity to be non-null. studentActivity
        // can still be null.
        if (globalActivityUpdatedTime == data.endTime?.div(1000) && globalActivity != null) {
            val studentReadingLineDataSet = if (studentActivity != null) {
                // Each point is the sum of the item's readingTime values divided by 60. For
                // example, values [120, 60, 0] give 3.
                val studentReadingDataSet = studentActivity.mapIndexed { index, item ->
                    Entry(
                        index.toFloat(),
                        item.readingTime.values.sum().toFloat() / 60
                    )
                }
                // This is the same total, further divided by the number of readingTime entries.
                // For values [120, 60, 0] that gives 180 / 60 / 3 = 1. It uses the same x indices
                // as the student series, so the two lines line up by position.
                val averageReadingDataSet = globalActivity.mapIndexed { index, item ->
                    Entry(
                        index.toFloat(),
                        item.readingTime.values.sum().toFloat() / 60 / item.readingTime.values.size
                    )
                }
                createLineDataSet(
                    studentReadingDataSet,
                    root.context.getString(R.string.reading_time),
                    blueColor,
                    YAxis.AxisDependency.LEFT
                ) to createLineDataSet(
                    averageReadingDataSet,
                    root.context.getString(R.string.average_reading_time),
                    greenColor,
                    YAxis.AxisDependency.LEFT,
                    true
                )
            } else {
                // With no student activity, the pair becomes unique readers on the left axis and
                // class reading time on the right axis. The two use different scales, which is why
                // bind enables both y axes.
                val uniqueReadersDataSet = globalActivity.mapIndexed { index, item ->
                    Entry(
                        index.toFloat(),
                        item.uniqueReaders.toFloat()
                    )
                }
                val classReadingDataSet = globalActivity.mapIndexed { index, item ->
                    Entry(
                        index.toFloat(),
                        item.readingTime.values.sum().toFloat() / 60
                    )
                }
                createLineDataSet(
                    uniqueReadersDataSet,
                    root.context.getString(R.string.number_of_readers),
                    primaryColor,
                    YAxis.AxisDependency.LEFT
                ) to createLineDataSet(
                    classReadingDataSet,
                    root.context.getString(R.string.reading_time),
                    blueColor,
                    YAxis.AxisDependency.RIGHT
                )
            }

            root.findViewById<LineChart>(R.id.activityChart).apply {
                xAxis.setValueFormatter(
                    globalActivity.map { card -> card.time.date }
                        .let(::DateAxisFormatter)
                )
            }.data = LineData(
                if (accountType == AccountType.TEACHER) {
                    // A teacher sees both series of the chosen pair. Any other account type,
                    // including null, sees only the second series: either the dashed average
                    // reading time or the class reading time.
                    listOf(studentReadingLineDataSet.first, studentReadingLineDataSet.second)
                } else {
                    listOf(studentReadingLineDataSet.second)
                }
            )

            // The students label appears only when no student is selected and the account is a
            // teacher.
            if (selectedStudent != null) {
                root.findViewById<TextView>(R.id.studentsLabel).visibility = View.GONE
            } else {
                root.findViewById<TextView>(R.id.studentsLabel).visibility =
                    if (accountType == AccountType.TEACHER) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
            root.findViewById<TextView>(R.id.activityLabel).visibility = View.VISIBLE
            root.findViewById<ProgressBar>(R.id.activityProgress).visibility = View.GONE
            root.findViewById<LineChart>(R.id.activityChart).visibility = View.VISIBLE
            // Redraws the chart after its data changes. The else branch leaves any earlier data in
            // place and only swaps which of the chart and the spinner is visible.
            root.findViewById<LineChart>(R.id.activityChart).invalidate()
        } else {
            root.findViewById<ProgressBar>(R.id.activityProgress).visibility = View.VISIBLE
            root.findViewById<LineChart>(R.id.activityChart).visibility = View.GONE
        }
    }

    /**
     * Fixed chart styling is applied on every bind, before any data is set. The spinners are made
     * visible here, and the two bind helpers hide them again once their data qualifies.
     */
    override fun bind(root: View) {
        super.bind(root)
        root.findViewById<LineChart>(R.id.activityChart).apply {
            // An empty description suppresses the chart's description text. Touch and double-tap
            // zoom are turned off, so the chart is display-only.
            description.setText("")
            setDoubleTapToZoomEnabled(false)
            legend.setTypeface(
                ResourcesCompat.getFont(root.context, R.font.open_sans_regular)
            )
            legend.setTextColor(
                ResourcesCompat.getColor(
                    root.resources,
                    R.color.chart_text,
                    null
                )
            )
            legend.setTextSize(13f)
            setExtraBottomOffset(16f)
            setTouchEnabled(false)
            xAxis.apply {
                setPosition(XAxis.XAxisPosition.BOTTOM)
                setGridColor(ResourcesCompat.getColor(root.resources, R.color.chart_grid, null))
                setTextColor(ResourcesCompat.getColor(root.resources, R.color.chart_text, null))
            }
            // Both y axes start at 0 with a step of 1, because the no-student branch plots one
            // series on each side.
            listOf(axisLeft, axisRight).forEach { axisSideNullable ->
                axisSideNullable.apply {
                    setEnabled(true)
                    setGranularity(1.0f)
                    setAxisMinimum(0.0f)
                    setTextColor(ResourcesCompat.getColor(root.resources, R.color.chart_text, null))
                    setTextSize(13f)
                }
            }
        }
        root.findViewById<ProgressBar>(R.id.activityProgress).visibility = View.VISIBLE

        root.findViewById<BarChart>(R.id.contributionsChart).apply {
            description.setText("")
            setDoubleTapToZoomEnabled(false)
            legend.setTypeface(
                ResourcesCompat.getFont(root.context, R.font.open_sans_regular)
            )
            legend.setTextColor(
                ResourcesCompat.getColor(
                    root.resources,
                    R.color.chart_text,
                    null
                )
            )
            legend.setTextSize(13f)
            setExtraBottomOffset(16f)
            setTouchEnabled(false)
            xAxis.apply {
                setPosition(XAxis.XAxisPosition.BOTTOM)
                setGridColor(ResourcesCompat.getColor(root.resources, R.color.chart_grid, null))
                setTextColor(ResourcesCompat.getColor(root.resources, R.color.chart_text, null))
            }
            // The right axis is disabled because every bar series keeps the library's default
            // left-axis dependency.
            axisRight.setEnabled(false)
            axisLeft.apply {
                setGranularity(1.0f)
                // The left axis starts at 0, and its zero line is not drawn.
                setDrawZeroLine(false)
                setAxisMinimum(0f)
                setTextColor(ResourcesCompat.getColor(root.resources, R.color.chart_text, null))
                setTextSize(13f)
            }
        }
        root.findViewById<ProgressBar>(R.id.contributionsProgress).visibility = View.VISIBLE

        // The four counters take their values from courseStats. When courseStats is null, each
        // counter receives null.
        root.findViewById<StatsView>(R.id.studentsStats)
            .showCounter(data.courseStats?.students)
        root.findViewById<StatsView>(R.id.notesStats)
            .showCounter(data.courseStats?.notes)
        root.findViewById<StatsView>(R.id.highlightsStats)
            .showCounter(data.courseStats?.highlights)
        root.findViewById<StatsView>(R.id.commentsStats)
            .showCounter(data.courseStats?.comments)
        // The charts are bound after the styling and spinner setup above, so each helper can
        // override the spinner state.
        bindActivityChart(
            root,
            data.globalActivity,
            data.globalActivityUpdatedTime,
            data.studentActivity,
            data.selectedStudentId,
            data.accountType
        )
        bindContributionsChart(root, data.contributions, data.contributionsUpdatedTime)
    }

    /**
     * Resets everything bind filled in, so a recycled view does not show another course's counters
     * or chart data.
     */
    override fun unbind(root: View) {
        super.unbind(root)
        root.findViewById<StatsView>(R.id.studentsStats).showCounter(null)
        root.findViewById<StatsView>(R.id.notesStats).showCounter(null)
        root.findViewById<StatsView>(R.id.highlightsStats).showCounter(null)
        root.findViewById<StatsView>(R.id.commentsStats).showCounter(null)
        root.findViewById<LineChart>(R.id.activityChart).clear()
        root.findViewById<BarChart>(R.id.contributionsChart).clear()
    }

    /**
     * All fields are nullable. The time fields are compared against endTime divided by 1000, and a
     * null list keeps its chart's spinner showing. data class equality lets two snapshots with the
     * same values compare equal.
     */
    data class Data(
        val courseStats: CourseStats?,
        val globalActivity: List<CourseLeaderboardItem>?,
        val globalActivityUpdatedTime: Long?,
        val studentActivity: List<CourseLeaderboardItem>?,
        val contributions: List<CourseContributionItem>?,
        val contributionsUpdatedTime: Long?,
        val endTime: Long?,
        val selectedStudentId: String?,
        val accountType: AccountType?
    )
}
