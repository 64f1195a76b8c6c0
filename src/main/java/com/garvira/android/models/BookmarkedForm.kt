package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Refers to the form by id string and carries a plain bookmark count.
 */
data class BookmarkedForm(
    @c("form")
    val formId: String,
    @c("nb_bookmarks")
    val bookmarkCount: Int
)
