package app.course.stats

import com.github.mikephil.charting.formatter.ValueFormatter as ChartValueFormatter

/**
 * Every blank-formatted value becomes an empty string, hiding the axis labels.
 */
class BlankAxisFormatter : ChartValueFormatter() {
    override fun getFormattedValue(value: Float) = ""
}
