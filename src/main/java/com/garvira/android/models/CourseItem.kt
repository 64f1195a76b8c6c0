/*
 * Associates an id with a nullable list of inner id-count entries.
 */
package com.garvira.android.models

data class CourseItem(
    val id: String,
    val users: List<CourseInnerItem>?
)
