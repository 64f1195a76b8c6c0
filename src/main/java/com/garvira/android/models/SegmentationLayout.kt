/*
 * Holds a layout mode string, such as one from SegmentationLayoutModes.
 */
package com.garvira.android.models

data class SegmentationLayout(
    val mode: String,
)
