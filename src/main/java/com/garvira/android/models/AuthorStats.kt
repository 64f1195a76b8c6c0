/*
 * Pairs an id with the page count read from the JSON key pages_read.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class AuthorStats(val id: String, @SerializedName("pages_read") val pagesRead: Int)
