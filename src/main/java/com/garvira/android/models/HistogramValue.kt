/*
 * Wraps a single histogram score as one float.
 */
package com.garvira.android.models

data class HistogramValue(
        val score: Float
)
