/*
 * Flat statistics counts; Gson maps reading_time and pages_read JSON keys onto the camelCase
 * fields.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class CourseStats(
    val comments: Int,
    val highlights: Int,
    val notes: Int,
    val readers: Int,
    @SerializedName("reading_time")
    val readingTime: Float,
    val students: Int,
    @SerializedName("pages_read")
    val pagesRead: Int
)
