/*
 * Holds profile fields, each nullable, wrapped in PrivacyContainer and defaulting to null;
 * SerializedName maps four snake_case JSON keys onto them for Gson.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Profile(
    val biography: PrivacyContainer<String>? = null,
    @SerializedName("favorite_emoji") val favoriteEmoji: PrivacyContainer<String>? = null,
    @SerializedName("favorite_author") val favoriteAuthor: PrivacyContainer<String>? = null,
    @SerializedName("favorite_form") val favoriteForm: PrivacyContainer<String>? = null,
    @SerializedName("pinned_forms") val pinnedForms: PrivacyContainer<List<String>>? = null,
)
