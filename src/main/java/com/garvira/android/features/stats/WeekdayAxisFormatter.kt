package com.garvira.android.features.stats

import com.garvira.android.extensions.plusDays
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Axis formatter labelling each value with the weekday that many days
 * after [startDate], in the current device locale.
 */
internal class WeekdayAxisFormatter(private val startDate: Calendar) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // The value is rounded to a whole day offset, e.g. 2.4 -> 2 days after startDate.
        val weekday = startDate.plusDays(value.roundToInt())
        // weekdays is indexed by Calendar.DAY_OF_WEEK (1 to 7); index 0 is never used.
        val weekdayShort = DateFormatSymbols.getInstance()
            .weekdays[weekday.get(Calendar.DAY_OF_WEEK)]

        return weekdayShort.take(1).uppercase(Locale.getDefault())
    }

    override fun getFormattedValue(value: Float): String = ""
}
