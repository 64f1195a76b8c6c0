/*
 * Gson maps snake_case keys onto these timestamped reader-count and reading-time fields.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class CourseLeaderboardItem(
    val time: EpochTimestamp,
    @SerializedName("unique_readers")
    val uniqueReaders: Int,
    @SerializedName("reading_time")
    val readingTime: Map<String, Double>
)
