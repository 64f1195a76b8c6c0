/*
 * Immutable back-off step: next multiplies the delay by the factor and caps it, so 50000 ms
 * becomes 60000 under a 60000 cap.
 */
package app.network

import kotlin.math.min
import kotlin.math.roundToLong

data class ExponentialBackoffDelay(
    val delayMs: Long,
    val maxDelayMs: Long,
    val backoffFactor: Double = 1.5,
) {
    fun next() = ExponentialBackoffDelay(
        delayMs = min((delayMs * backoffFactor).roundToLong(), maxDelayMs),
        maxDelayMs = maxDelayMs,
        backoffFactor = backoffFactor,
    )
}
