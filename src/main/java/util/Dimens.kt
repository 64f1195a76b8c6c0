/*
 * toInt truncates toward zero, so 3.9f shows as 3.
 */
package util

/**
 * Values shown by the stats counters; a counter shows the whole part of its value.
 */
object Dimens {
    fun counterValue(value: Float): Int = value.toInt()
}
