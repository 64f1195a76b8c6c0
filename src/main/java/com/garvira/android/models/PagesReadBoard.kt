package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Pages read per user, keyed by the "user" id on the wire.
 */
data class PagesReadBoard (
  @c("user") val userId: String,
  @c("pages_read") val pagesRead: Int
)
