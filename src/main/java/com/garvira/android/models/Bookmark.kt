package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Holds the quote's id string, not the quote object, plus its creation time.
 */
data class Bookmark(
    @c("quote")
    val quoteId: String,
    val created: EpochTimestamp
)
