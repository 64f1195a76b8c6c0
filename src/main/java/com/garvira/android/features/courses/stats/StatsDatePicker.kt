/*
 * Compound view for choosing the stats date range, either through two date dialogs or through
 * three preset buttons. Two calendars hold the current start and end. Every user change updates
 * the button labels and dispatches UpdateTimeRange with both ends in milliseconds. updateTimeRange
 * copies a range from the store into the view, and setRange builds the preset and default ranges.
 */
package com.garvira.android.features.courses.stats

import android.app.DatePickerDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import app.core.AppComponent
import app.course.stats.formatDate
import com.garvira.android.R
import com.garvira.android.flux.actions.CourseActions
import com.google.android.material.button.MaterialButton
import java.util.Calendar
import java.util.GregorianCalendar

class StatsDatePicker(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
        AppComponent {
    init {
        View.inflate(context, R.layout.view_stats_date_picker, this)
        findViewById<Button>(R.id.filter_start_date).setOnClickListener {
            showStartDatePicker(context)
        }
        findViewById<Button>(R.id.filter_end_date).setOnClickListener {
            showEndDatePicker(context)
        }
        findViewById<MaterialButton>(R.id.last_three_months).setOnClickListener {
            setLastThreeMonths()
        }
        findViewById<MaterialButton>(R.id.last_month).setOnClickListener {
            setLastMonth()
        }
        findViewById<MaterialButton>(R.id.last_week).setOnClickListener {
            setLastWeek()
        }
    }

    /**
     * Both calendars start at the moment of creation. setRange replaces them with new instances,
     * while the dialog handlers modify them in place.
     */
    private var startCalendar = GregorianCalendar()
    private var endCalendar = GregorianCalendar()

    private fun showStartDatePicker(context: Context) {
        val dialog = DatePickerDialog(
                context,
                { _, year, month, day -> this.onStartDateSet(year, month, day) },
                startCalendar.get(Calendar.YEAR),
                startCalendar.get(Calendar.MONTH),
                startCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // The start cannot be set later than the current end.
        dialog.datePicker.maxDate = endCalendar.timeInMillis
        dialog.show()
    }

    private fun showEndDatePicker(context: Context) {
        val dialog = DatePickerDialog(
                context,
                { _, year, month, day -> onEndDateSet(year, month, day) },
                endCalendar.get(Calendar.YEAR),
                endCalendar.get(Calendar.MONTH),
                endCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // The end is limited to the range from the current start up to now.
        dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.datePicker.minDate = startCalendar.timeInMillis
        dialog.show()
    }

    /**
     * Calendars and labels are rewritten only when the stored times differ, and this branch
     * dispatches nothing. When either time is null, setRange builds a default range and also
     * dispatches it to the store.
     */
    fun updateTimeRange(startTime: Long?, endTime: Long?) {
        if (startTime != null && endTime != null) {
            if (startCalendar.timeInMillis != startTime || endCalendar.timeInMillis != endTime) {
                startCalendar.timeInMillis = startTime
                endCalendar.timeInMillis = endTime
                findViewById<Button>(R.id.filter_start_date).text = formatDate(startCalendar.timeInMillis)
                findViewById<Button>(R.id.filter_end_date).text = formatDate(endCalendar.timeInMillis)
            }
        } else {
            // Six days back plus today gives seven calendar days. For example, if today is the
            // 10th, the range runs from the 4th at 00:00:00 to the 10th at 23:59:59.
            setRange(Calendar.DAY_OF_YEAR, -6)
        }
    }

    private fun setLastThreeMonths() {
        setRange(Calendar.MONTH, -3)
    }

    private fun setLastMonth() {
        setRange(Calendar.MONTH, -1)
    }

    private fun setLastWeek() {
        // The start is seven days before today. For example, if today is the 10th, the range runs
        // from the 3rd to the 10th.
        setRange(Calendar.DAY_OF_YEAR, -7)
    }

    private fun onStartDateSet(year: Int, month: Int, dayOfMonth: Int) {
        // Only the date fields change, so the time of day stays as it was: 00:00:00 after
        // setRange, or the creation time if setRange never ran.
        startCalendar.set(Calendar.YEAR, year)
        startCalendar.set(Calendar.MONTH, month)
        startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        findViewById<Button>(R.id.filter_start_date).text = formatDate(startCalendar.timeInMillis)
        // Both ends are sent together, so the store always receives a complete range even when
        // only the start changed.
        store.dispatch(CourseActions.UpdateTimeRange(startCalendar.timeInMillis, endCalendar.timeInMillis))
    }

    private fun onEndDateSet(year: Int, month: Int, dayOfMonth: Int) {
        endCalendar.set(Calendar.YEAR, year)
        endCalendar.set(Calendar.MONTH, month)
        endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        findViewById<Button>(R.id.filter_end_date).text = formatDate(endCalendar.timeInMillis)
        store.dispatch(CourseActions.UpdateTimeRange(startCalendar.timeInMillis, endCalendar.timeInMillis))
    }

    /**
     * The end is today at 23:59:59. The start is copied from the end, moved back by amount units
     * of unit, then set to midnight. For example, setRange(MONTH, -3) on 31 May gives a start on
     * the last day of February, because Calendar clamps the day of month.
     */
    private fun setRange(unit: Int, amount: Int) {
        // start of day is 00:00:00 and end of day is 23:59:59
        endCalendar = GregorianCalendar()
        endCalendar.set(Calendar.HOUR_OF_DAY, 23)
        endCalendar.set(Calendar.MINUTE, 59)
        endCalendar.set(Calendar.SECOND, 59)
        // Cloning gives the start the same date as the end, while later changes to the start leave
        // the end untouched.
        startCalendar = endCalendar.clone() as GregorianCalendar
        startCalendar.add(unit, amount)
        startCalendar.set(Calendar.HOUR_OF_DAY, 0)
        startCalendar.set(Calendar.MINUTE, 0)
        startCalendar.set(Calendar.SECOND, 0)
        findViewById<Button>(R.id.filter_start_date).text = formatDate(startCalendar.timeInMillis)
        findViewById<Button>(R.id.filter_end_date).text = formatDate(endCalendar.timeInMillis)
        store.dispatch(CourseActions.UpdateTimeRange(startCalendar.timeInMillis, endCalendar.timeInMillis))
    }
}
