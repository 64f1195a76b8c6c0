package app.course.stats

import chart.ChartAxis
import formatter.ChartValueFormatter
import java.util.Date

class DateAxisFormatter(private val dates: List<Date>?) : ChartValueFormatter() {
    override fun formatValue(value: Float, axis: ChartAxis) =
        if (dates != null && dates.size > value.toInt()) {
            getShortDateFormat().format(dates[value.toInt()])
        } else {
            ""
        }

    override fun formatBlank(value: Float) = ""
}
