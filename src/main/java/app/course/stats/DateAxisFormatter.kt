/*
 * Labels chart axis positions with dates, using each axis value as an index into the given date
 * list.
 */
package app.course.stats

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Date

class DateAxisFormatter(private val dates: List<Date>?) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase) =
        if (dates != null && dates.size > value.toInt()) {
            shortDateFormat.format(dates[value.toInt()])
        } else {
            ""
        }

    override fun getFormattedValue(value: Float) = ""
}
