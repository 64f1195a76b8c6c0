/*
 * Pairs a slug with an id; both are required non-null strings.
 */
package com.garvira.android.models

data class CourseGrantType(
    val slug: String,
    val id: String
)
