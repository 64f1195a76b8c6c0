/*
 * Holds an optional student value, null when absent.
 */
package com.garvira.android.models

data class CourseCodes(
    val student: String? = null
)
