package util

/**
 * Values shown by the stats counters; a counter shows its value as it is given.
 */
object Dimens {
    fun counterValue(value: Int): Int = value
}
