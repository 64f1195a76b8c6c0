/*
 * Groups comment, highlight and note item lists under one timestamp.
 */
package com.garvira.android.models

data class CourseContributionItem(
    val time: EpochTimestamp,
    val comments: List<CourseItem>,
    val highlights: List<CourseItem>,
    val notes: List<CourseItem>
)
