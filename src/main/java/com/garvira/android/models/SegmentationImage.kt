/*
 * Image size; either the width or the height may be absent.
 */
package com.garvira.android.models

data class SegmentationImage(
    val width: Int? = null,
    val height: Int? = null,
)
