/*
 * Holds one user's rating of a book as read by Gson, which maps the book and user JSON fields onto
 * the id fields.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Review(
    val id: String,
    @SerializedName("book") val bookId: String,
    @SerializedName("user") val userId: String,
    val rating: Float,
    val title: String? = null,
    val content: UserContent? = null,
    val reactions: List<String>? = null,
    val published: EpochTimestamp? = null
)
