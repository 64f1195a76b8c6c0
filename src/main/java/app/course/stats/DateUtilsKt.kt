/*
 * Date helpers that build a fresh formatter on each call.
 */
package app.course.stats

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val shortDateFormat: DateFormat
    get() = createShortDateFormat()

fun Long?.formatDate(): String {
    // Null gives an empty string; other values are epoch milliseconds.
    return this?.let { createMediumDateFormat().format(Date(it)) } ?: ""
}

/**
 * Renamed because the extension above compiles to the same JVM signature.
 */
@JvmName("formatDateOf")
fun formatDate(time: Long?): String = time.formatDate()

private fun createShortDateFormat(): DateFormat = SimpleDateFormat("MMM dd", Locale.getDefault())

private fun createMediumDateFormat(): DateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
