package util

import kotlin.math.roundToInt

/** A stepper's value as the whole number of points it shows and reports. */
val Double.pt: Int
    get() = roundToInt()
