/*
 * Holds two optional code strings, labeled student and teacher.
 */
package com.garvira.android.models

data class SchoolCodes(
    val student: String? = null,
    val teacher: String? = null
)
