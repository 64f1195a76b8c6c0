package app.course.stats

import com.github.mikephil.charting.components.AxisBase as ChartAxis
import com.github.mikephil.charting.formatter.ValueFormatter as ChartValueFormatter
import java.util.Date

class DateAxisFormatter(private val dates: List<Date>?) : ChartValueFormatter() {
    override fun getAxisLabel(value: Float, axis: ChartAxis) =
        if (dates != null && dates.size > value.toInt()) {
            shortDateFormat.format(dates[value.toInt()])
        } else {
            ""
        }

    override fun getFormattedValue(value: Float) = ""
}
