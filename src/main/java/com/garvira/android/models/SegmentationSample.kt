/*
 * Holds a from/to integer pair with a concerned string list and an optional filtered string list.
 */
package com.garvira.android.models

data class SegmentationSample(
    val from: Int,
    val to: Int,
    val concerned: List<String>,
    val filtered: List<String>? = null
)
