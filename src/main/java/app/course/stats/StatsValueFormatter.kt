/*
 * Truncates each chart value toward zero, so 3.9 shows as 3 and -2.5 as -2.
 */
package app.course.stats

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * The charts' values are counts, so each is shown as a whole number.
 */
class StatsValueFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = value.toInt().toString()
}
