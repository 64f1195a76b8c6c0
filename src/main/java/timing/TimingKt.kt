package timing

/**
 * Runs [code] and measures in milliseconds how long it took.
 *
 * @param code code to run and measure time from
 * @return [Double]
 */
inline fun measureMillis(code: () -> Unit): Double {
    val startTime = System.nanoTime()
    code()
    // Divides the nanoTime difference by 1e6 so fractions survive, e.g. 2,500,000 ns gives 2.5 ms.
    return (System.nanoTime() - startTime) / 1000000.0
}

/**
 * Runs [code] and measures in milliseconds how long it took.
 *
 * @param code code to run and measure time from
 * @return [Pair] of the result of [code] and the elapsed time in milliseconds
 */
inline fun <T> measureWithResult(code: () -> T): Pair<T, Double> {
    val startTime = System.nanoTime()
    val result = code()
    // Time is taken before the result is paired, so only the work inside code is measured.
    val elapsedTime = (System.nanoTime() - startTime) / 1000000.0
    return Pair(result, elapsedTime)
}
