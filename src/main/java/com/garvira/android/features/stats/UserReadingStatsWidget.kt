/*
 * Shows one month of a user's reading as a calendar grid, with a row of all-time reading figures,
 * inside an Epoxy list. mapStateToProps turns AppState into Props, and render hands those Props to
 * bindCalendar and bindStats. onViewInflated builds the grid once per inflated view: a weekday
 * header row of 7 cells, then 6 rows of 7 date cells. bindCalendar depends on that child order and
 * starts reading at child 7. bind wires the two month buttons, and each of them unbinds the model
 * after firing.
 */
package com.garvira.android.features.stats

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.CHAIN_SPREAD
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.ConstraintSet.TOP
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.animateAlpha
import com.garvira.android.extensions.copyWithFirstDayOfWeek
import com.garvira.android.extensions.copyWithLastDayOfMonth
import com.garvira.android.extensions.copyWithoutTime
import com.garvira.android.extensions.openGeneralAccountSettings
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.setDate
import com.garvira.android.extensions.setTextOrDisable
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.base.StoreEpoxyModel
import kotlinx.android.synthetic.main.v2_calendar_date_cell.view.*
import kotlinx.android.synthetic.main.v2_user_reading_stats.view.*
import com.garvira.android.R
import java.text.DateFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.jvm.internal.Ref

class UserReadingStatsWidget(
    owner: LifecycleOwner,
    val widgetData: UserPeriodData
) : StoreEpoxyModel<UserReadingStatsWidget.Props>(owner, R.layout.v2_user_reading_stats) {

    init {
        // The id includes the string form of widgetData, so models whose widgetData prints
        // differently get different ids.
        id("UserReadingSteadinessWidget", widgetData.toString())
    }

    /**
     * A null field means the data is missing. bindStats passes null to setTextOrDisable. A null
     * pageCountData makes bindCalendar dim the grid and show the spinner.
     */
    data class Props(
        val dailyGoal: Int?,
        val pageCountData: List<Int?>?,
        val currentStreakDays: Int?,
        val longestStreakDays: Int?,
        val daysObjectiveAttained: Int?,
        val daysOfReading: Int?,
        val daysOfGlosing: Int?,
        val consistency: Double?
    )

    override fun mapStateToProps(state: AppState): Props {
        val calendar = GregorianCalendar()
        /**
         * Sets the date to the 1st of the month being shown, which is the start of the range used
         * for pageCountData.
         */
        calendar.setDate(widgetData.year, widgetData.month, 1)

        val user = state.users.statistics[widgetData.userId]
        val todayStats = user?.readingStatistics?.get(ReadingStatistics.getTodayKey())
        val yesterdayStats = user?.readingStatistics?.get(ReadingStatistics.getYesterdayKey())
        val allTimeStats = user?.readingStatistics?.get("all-time")

        /**
         * Each entry is the sum of pagesRead for one day's stats, or null when that day has no
         * stats. bindDayCell reads this list at index dayOfMonth - 1.
         */
        val pageCountData = ReadingStatistics.getDailyRanges(calendar, calendar.copyWithLastDayOfMonth())
            .map { range ->
                user?.readingStatistics?.get(ReadingStatistics.getRangeKey(range))?.reading
                    ?.sumBy { it.pagesRead }
            }

        val dailyGoal = state.users.objects[widgetData.userId]?.readingObjectives?.pageCount

        /**
         * When today's streak is 0 but yesterday has stats, yesterday's streak is used. For
         * example, yesterday 5 and today 0 gives 5. When todayStats is null, the comparison is
         * false and the else branch yields null, even if yesterday has stats.
         */
        val currentStreakDays =
            if (todayStats?.longestReadingStreak == 0 && yesterdayStats != null) {
                yesterdayStats.longestReadingStreak
            } else {
                todayStats?.longestReadingStreak
            }

        val longestStreakDays = allTimeStats?.longestReadingStreak
        val daysObjectiveAttained = allTimeStats?.daysObjectiveAttained
        val daysOfReading = allTimeStats?.readingDays
        val daysOfGlosing = allTimeStats?.glosingDays

        /**
         * Days on Garvira must be above 0, or the division below has no divisor. 12 reading days
         * over 30 gives 0.4, shown as 40%. 45 over 30 gives 1.5, capped at 1.0.
         */
        val consistency = (state.users.objects[widgetData.userId]?.daysOnGarvira()?.toInt()?.takeIf { it > 0 }
            ?.let { days ->
                allTimeStats?.let { s ->
                    val rawValue = s.readingDays.toDouble() / days
                    rawValue.coerceAtMost(1.0)
                }
            })

        return Props(
            dailyGoal,
            pageCountData,
            currentStreakDays,
            longestStreakDays,
            daysObjectiveAttained,
            daysOfReading,
            daysOfGlosing,
            consistency)
    }

    override fun bind(view: View) {
        super.bind(view)

        val today = GregorianCalendar()
        val viewDate = GregorianCalendar()
        viewDate.setDate(widgetData.year, widgetData.month, 1)

        // The previous-month button runs createCallback and the next-month button runs
        // clickCallback. Each then calls unbind, which clears both listeners until bind runs
        // again.
        view.btn_previous_month.setOnClickListener {
            widgetData.createCallback?.invoke(view.context)
            unbind(view)
        }
        view.btn_next_month.setOnClickListener {
            widgetData.clickCallback?.invoke(view.context)
            unbind(view)
        }
        // Enabled when the shown year is before the current year, or its month is before the
        // current month. Viewing the current month disables it, and viewing December 2023 during
        // January 2024 enables it.
        view.btn_next_month.isEnabled =
                (widgetData.year < today.get(Calendar.YEAR)) ||
                (widgetData.month < today.get(Calendar.MONTH))
        view.txt_calendar_month_name.text = SimpleDateFormat("LLLL yyyy", Locale.getDefault())
            .format(viewDate.time)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // The grid is built here, once per inflated view, rather than on each render. Later
        // renders only rebind and show or hide these cells.
        buildCalendar(view)
    }

    override fun unbind(view: View) {
        view.btn_previous_month.setOnClickListener(null)
        view.btn_next_month.setOnClickListener(null)
        super.unbind(view)
    }

    override fun render(props: Props, previous: Props?, view: View) {
        bindCalendar(props, view)
        bindStats(props, view)
    }

    // view building/updating

    @Suppress("NewApi")
    private fun buildCalendar(view: View) {
        // Clears old cells before the ConstraintSet is cloned, so a rebuild doesn't stack a second
        // grid on top of the first.
        view.calendarContainer.removeAllViews()

        val cs = ConstraintSet()
        cs.clone(view.calendarContainer)

        val inflater = LayoutInflater.from(view.context)

        // firstCellRef holds the last cell of the row just added, and every cell of the next row
        // has its top tied to that cell's bottom. previousCellRef carries over between rows.
        val firstCellRef = Ref.ObjectRef<View>()
        val previousCellRef = Ref.ObjectRef<View>()

        val firstDayOfWeek = GregorianCalendar().firstDayOfWeek

        // Adds 7 cells, gives each a fixed size, and hangs them below the previous row, or below
        // the parent's top for the first row. It then spreads them across the width with a chain.
        fun addWeekRow(createCell: (firstDayDelta: Int) -> View) {
            // Add cells

            val ids = mutableListOf<Int>()

            for (col in 0..6) {
                val cell = createCell(col)
                cell.id = View.generateViewId()
                ids += cell.id

                view.calendarContainer.addView(cell)

                cs.constrainWidth(cell.id, view.resources.getDimensionPixelSize(R.dimen.cal_weekday_cell_size))
                cs.constrainHeight(cell.id, view.resources.getDimensionPixelSize(R.dimen.cal_weekday_cell_top))

                // Top edge, no margin
                cs.connect(cell.id, TOP,
                    firstCellRef.element?.id ?: PARENT_ID,
                    firstCellRef.element?.let { BOTTOM } ?: TOP)

                // Left edge
                previousCellRef.element?.let { previous ->
                    cs.connect(cell.id, START, previous.id, END)
                }

                // Outer edges of the row
                when (col) {
                    0 -> {
                        cs.connect(cell.id, START, PARENT_ID, START)
                    }
                    6 -> {
                        cs.connect(cell.id, END, PARENT_ID, END)
                    }
                }

                previousCellRef.element = cell
            }

            // Space columns evenly based on the cells' layout parameters
            cs.createHorizontalChainRtl(
                PARENT_ID,
                START,
                PARENT_ID,
                END,
                ids.toIntArray(),
                null,
                CHAIN_SPREAD)

            // Must run after the loop so that the next row hangs below this one.
            firstCellRef.element = previousCellRef.element
        }

        addWeekRow { dayOfWeek ->
            (inflater.inflate(R.layout.v2_calendar_weekday_cell, view.calendarContainer, false) as TextView).apply {
                // firstDayOfWeek uses Calendar's numbering, 1 to 7. With Monday (2) as the first
                // day, column 0 gives ((2+0-1)%7)+1 = 2, which is Monday. Column 6 gives
                // ((2+6-1)%7)+1 = 1, which is Sunday.
                val firstDayDelta =
                    ((firstDayOfWeek + dayOfWeek - 1) % 7) + 1 // Sunday is 1
                // DateFormatSymbols.weekdays is indexed by Calendar day constants starting at 1,
                // which matches firstDayDelta.
                val dayOfWeekName = DateFormatSymbols.getInstance().weekdays[firstDayDelta]
                val letter = dayOfWeekName.take(1)
                text = letter.toUpperCase(Locale.getDefault())
            }
        }
        // Together with the header this makes 49 children. bindCalendar walks them in this order.
        repeat(6) { // 6 week lines is the substantive max
            addWeekRow { inflater.inflate(R.layout.v2_calendar_date_cell, view.calendarContainer, false) }
        }

        // Final link from top to bottom
        firstCellRef.element?.let { first ->
            cs.connect(first.id, BOTTOM, PARENT_ID, BOTTOM)
        }

        // Applied once, after every cell exists, because the constraints refer to the generated
        // ids.
        cs.applyTo(view.calendarContainer)
    }

    /**
     * Days outside the shown month get no page count. The size check keeps a short list from being
     * indexed past its end.
     */
    private fun bindDayCell(itemView: View, date: Calendar, pageCountData: List<Int?>, dailyGoal: Int?) {
        val month = date.get(Calendar.MONTH)
        val dayOfMonth = date.get(Calendar.DAY_OF_MONTH)

        val pageCount = if (month == widgetData.month && dayOfMonth - 1 < pageCountData.size) {
            pageCountData[dayOfMonth - 1]
        } else {
            null
        }

        // copyWithoutTime moves the date to the start of its day, so today still compares as
        // earlier than the current moment.
        val isCellClickEnabled = (month == widgetData.month) &&
            (copyWithoutTime(date) <= Calendar.getInstance()) // today or earlier

        // Example: with a goal of 20 and 25 pages read, the day shows a check mark instead of its
        // number.
        if (pageCount != null && dailyGoal != null && pageCount >= dailyGoal) {
            // Meets or exceeds daily goal
            itemView.itemDateLabel.visibility = View.GONE
            itemView.itemCheckImage.visibility = View.VISIBLE
        } else {
            // Does not meet daily goal
            itemView.itemDateLabel.apply {
                text = NumberFormat.getInstance().format(dayOfMonth)
                // Days outside the month or in the future are greyed. Days with pages read use the
                // reading color, and the rest use the normal title color.
                setTextColor(ResourcesCompat.getColor(resources,
                    when {
                        // not in this month, or after today
                        !isCellClickEnabled -> R.color.text_title_inactive
                        // if pages were read
                        pageCount ?: 0 > 0 -> R.color.text_title_reading_data
                        else -> R.color.text_title
                    }, null))
                visibility = View.VISIBLE
            }
            itemView.itemCheckImage.visibility = View.GONE
        }

        if (pageCount != null && pageCount > 0) {
            itemView.itemProgressView.apply {
                // Fade from 0.25 to 1.0 as the pages read approach the daily goal
                alpha = if (dailyGoal != null && dailyGoal > 0) {
                    ((pageCount.toFloat() / dailyGoal) * .75f + .25f).coerceIn(0f, 1f)
                } else {
                    .75f
                }
                visibility = View.VISIBLE
            }
        } else {
            itemView.itemProgressView.visibility = View.GONE
        }

        // The day is tappable only through this background. Disabled days hide it and drop its
        // listener.
        itemView.cell_background.apply {
            if (isCellClickEnabled) {
                setOnClickListener {
                    onDayClick(it, date)
                }
                visibility = View.VISIBLE
            } else {
                setOnClickListener(null)
                visibility = View.GONE
            }
        }
    }

    private fun bindCalendar(props: Props, view: View) {
        val calendar = GregorianCalendar()
        calendar.setDate(widgetData.year, widgetData.month, 1)

        // Starts from the date copyWithFirstDayOfWeek gives for the 1st, so the first row can
        // begin in the previous month. cellIndex starts past the header row.
        var dateCell = calendar.copyWithFirstDayOfWeek()
        var cellIndex = 7 // Skip the weekdays row
        var cellDelay = 0L

        // Runs one whole week per pass while the week's first day is in or before the shown month.
        // A week that spills into the next month is still drawn in full. The year check covers a
        // first week that starts in December of the year before.
        while(
            (dateCell.get(Calendar.YEAR) < widgetData.year) ||
            ((dateCell.get(Calendar.YEAR) == widgetData.year) && (dateCell.get(Calendar.MONTH) <= widgetData.month))
        ) {
            repeat(7) {
                val cell = view.calendarContainer.getChildAt(cellIndex++)
                // Days in the month become visible and each one fades in 7 later than the previous
                // day. Days outside the month become INVISIBLE so they still hold their place in
                // the grid.
                if ((dateCell.get(Calendar.YEAR) == widgetData.year) && (dateCell.get(Calendar.MONTH) == widgetData.month)) {
                    cell.visibility = View.VISIBLE
                    bindDayCell(cell, dateCell, props.pageCountData ?: emptyList(), props.dailyGoal)
                    cell.animateAlpha(startDelay = cellDelay)
                    cellDelay += 7
                } else {
                    cell.visibility = View.INVISIBLE
                    cell.cell_background.setOnClickListener(null)
                }
                dateCell = dateCell.plusDays(1)
            }
        }

        // Clear remaining cells
        while (cellIndex < view.calendarContainer.childCount) {
            val cell = view.calendarContainer.getChildAt(cellIndex++)
            cell.visibility = View.GONE
        }

        // Page data that is still null is treated as loading: the grid is dimmed to a third of its
        // opacity and the spinner is shown.
        if (props.pageCountData == null) {
            view.calendarContainer.alpha = .33f
            view.calendarSpinner.visibility = View.VISIBLE
        } else {
            view.calendarContainer.alpha = 1f
            view.calendarSpinner.visibility = View.GONE
        }

        // Without a daily goal, a prompt and a button appear, and the button opens the account
        // settings.
        if (props.dailyGoal != null) {
            view.setYourGoalLabel.visibility = View.GONE
            view.btn_user_daily_goal.apply {
                setOnClickListener(null)
                visibility = View.GONE
            }
        } else {
            view.setYourGoalLabel.visibility = View.VISIBLE
            view.btn_user_daily_goal.apply {
                setOnClickListener {
                    view.context.openGeneralAccountSettings()
                }
                visibility = View.VISIBLE
            }
        }
    }

    private fun bindStats(props: Props, view: View) {
        // Numbers use the default locale's format. A missing value reaches setTextOrDisable as
        // null.
        view.currentStreakDaysValueLabel.setTextOrDisable(props.currentStreakDays?.let { NumberFormat.getInstance().format(it) })
        view.longestStreakDaysValueLabel.setTextOrDisable(props.longestStreakDays?.let { NumberFormat.getInstance().format(it) })
        view.daysObjectiveAttainedValueLabel.setTextOrDisable(props.daysObjectiveAttained?.let { NumberFormat.getInstance().format(it) })
        view.daysOfReadingValueLabel.setTextOrDisable(props.daysOfReading?.let { NumberFormat.getInstance().format(it) })
        view.daysOfGlosingValueLabel.setTextOrDisable(props.daysOfGlosing?.let { NumberFormat.getInstance().format(it) })
        view.consistencyValueLabel.setTextOrDisable(props.consistency?.let {
            // The percent format scales the fraction, so a consistency of 0.4 shows as 40%.
            NumberFormat.getPercentInstance().format(it)
        })

        listOf(
            view.currentStreakDaysValueLabel,
            view.longestStreakDaysValueLabel,
            view.daysObjectiveAttainedValueLabel,
            view.daysOfReadingValueLabel,
            view.daysOfGlosingValueLabel,
            view.consistencyValueLabel).forEach {
            // Runs on every render, so the values fade in again each time the Props are rendered.
            it.animateAlpha()
        }
    }

    // events

    private fun onDayClick(view: View, date: Calendar) {
        // Opens the day popup for the tapped date, anchored to the tapped view, using the same
        // owner and user as the widget.
        ReadingStatsPopup(owner, widgetData.userId, date).show(view)
    }
}
