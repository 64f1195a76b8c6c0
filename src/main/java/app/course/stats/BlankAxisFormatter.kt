/*
 * Suppresses chart value labels by formatting every value as an empty string.
 */
package app.course.stats

import com.github.mikephil.charting.formatter.ValueFormatter

class BlankAxisFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float) = ""
}
