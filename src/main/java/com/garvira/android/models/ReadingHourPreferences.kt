/*
 * Pairs an hour with the number of pages read in that hour.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

@Suppress("unused")
data class ReadingHourPreferences (val hour: Int, @SerializedName("pages_read") val pagesRead: Int)
