/*
 * Pairs a form id with its bookmark count, read from the keys form and nb_bookmarks.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class BookmarkedForm(
    @SerializedName("form")
    val formId: String,
    @SerializedName("nb_bookmarks")
    val bookmarkCount: Int
)
