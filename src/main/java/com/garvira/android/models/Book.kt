/*
 * Describes a book by id and slug, with nullable averageRating, me and forms filled from the JSON
 * keys average_rating, _me and forms.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Book(
    val id: String,
    val slug: String,
    @SerializedName("average_rating")
    val averageRating: Float? = null,
    @SerializedName("_me")
    val me: Me? = null,
    val forms: Forms? = null
)
