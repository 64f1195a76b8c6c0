package com.garvira.android.features.stats

import com.garvira.android.extensions.setDate
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Axis formatter labelling each value with the month of [year] at that index,
 * in the current device locale.
 */
internal class MonthAxisFormatter(private val year: Int) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val month = GregorianCalendar().apply {
            // The value is rounded to a month offset from January, e.g. 0 -> January and 11 ->
            // December.
            setDate(year, Calendar.JANUARY + value.roundToInt(), 1)
        }
        val monthShort =
            DateFormatSymbols.getInstance().months[month.get(Calendar.MONTH)]

        // Only the first letter is kept and uppercased, so months sharing an initial get the same
        // label.
        return monthShort.take(1).uppercase(Locale.getDefault())
    }

    override fun getFormattedValue(value: Float): String = ""
}
