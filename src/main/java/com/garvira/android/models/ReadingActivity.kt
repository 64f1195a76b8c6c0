/*
 * Holds one reading-activity record: its score, the quote it concerns, an optional course, reading
 * groups and last-change time, and its highlights.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class ReadingActivity(
    val score: Int,
    @SerializedName("course") val courseId: String?,
    @SerializedName("quote") val quoteId: String,
    @SerializedName("reading_groups") val readingGroupIds: List<String>?,
    @SerializedName("last_change") val lastChange: EpochTimestamp?,
    val highlights: List<ReadingHighlight>
)
