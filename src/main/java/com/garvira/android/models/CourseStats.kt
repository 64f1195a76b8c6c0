package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

data class CourseStats(
    val comments: Int,
    val highlights: Int,
    val notes: Int,
    val readers: Int,
    @c("reading_time")
    val readingTime: Float,
    val students: Int,
    @c("pages_read")
    val pagesRead: Int
)
