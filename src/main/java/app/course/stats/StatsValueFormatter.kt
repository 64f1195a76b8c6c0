package app.course.stats

import com.github.mikephil.charting.formatter.ValueFormatter as ChartValueFormatter

/**
 * The charts' values are counts, so each is shown as a whole number.
 */
class StatsValueFormatter : ChartValueFormatter() {
    override fun getFormattedValue(value: Float) = value.toInt().toString()
}
