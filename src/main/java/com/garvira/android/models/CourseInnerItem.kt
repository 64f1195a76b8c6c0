/*
 * Pairs an id with a nullable count that may be missing.
 */
package com.garvira.android.models

data class CourseInnerItem(
    val id: String,
    val count: Int?
)
