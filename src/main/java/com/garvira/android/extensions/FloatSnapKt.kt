package com.garvira.android.extensions

import kotlin.math.max
import kotlin.math.min

/**
 * @return [this] clamped to [[min], [max]], snapped to [min] or [max] when it is closer than [threshold] to it
 */
fun Float.snapToRange(min: Float, max: Float, threshold: Float): Float {
    // require throws IllegalArgumentException when min exceeds max or threshold is negative.
    require(min <= max)
    require(threshold >= 0)
    val limitedValue = max(min, min(this, max))
    return when {
        // Example with range 0 to 1 and threshold 0.1: 0.05 gives 0, 0.95 gives 1, 0.5 stays 0.5.
        limitedValue - min < threshold -> min
        max - limitedValue < threshold -> max
        else -> limitedValue
    }
}
