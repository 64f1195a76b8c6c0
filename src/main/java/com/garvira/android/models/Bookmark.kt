/*
 * Records a bookmark as the quote id, taken from the key quote, and its created timestamp.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Bookmark(
    @SerializedName("quote")
    val quoteId: String,
    val created: EpochTimestamp
)
