/*
 * Pairs a user id with that user's pages-read count from JSON.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class PagesReadBoard (
  @SerializedName("user") val userId: String,
  @SerializedName("pages_read") val pagesRead: Int
)
