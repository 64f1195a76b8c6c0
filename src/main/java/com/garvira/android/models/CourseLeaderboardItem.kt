package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

data class CourseLeaderboardItem(
    val time: EpochTimestamp,
    @c("unique_readers")
    val uniqueReaders: Int,
    @c("reading_time")
    val readingTime: Map<String, Double>
)
