/*
 * Both fields default to null so either may be omitted.
 */
package com.garvira.android.models

data class CourseMe(
    val member: Boolean? = null,
    val request: String? = null
)
