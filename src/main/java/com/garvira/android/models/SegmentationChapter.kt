/*
 * Chapter entry tying an asset id to a title, an optional anchor and a level.
 */
package com.garvira.android.models

data class SegmentationChapter(
    val id: String,
    val title: String,
    val anchor: String?,
    val level: Int,
)
