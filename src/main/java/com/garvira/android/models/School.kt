/*
 * Represents a school as a JSON-mapped data class in which only name is required and every other
 * property is nullable. SerializedName maps keys such as postal_address and _me onto Kotlin names.
 * Two computed properties return a fixed default image URL when the matching field is null.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class School(
    val id: String? = null,
    val slug: String? = null,
    val name: String,
    val admins: List<User>? = null,
    val zipcode: String? = null,
    @SerializedName("postal_address")
    val address: String? = null,
    val location: Location? = null,
    val opendata: OpenData? = null,
    @SerializedName("audio_deactivated")
    val audioDeactivated: Boolean? = null,
    val can: Can? = null,
    val description: String? = null,
    val image: String? = null,
    val cover: String? = null,
    @SerializedName("_me")
    val me: SchoolMe? = null,
    val subscription: Subscription? = null,
    val codes: SchoolCodes? = null,
    val credits: Credits? = null,
    @SerializedName("form_request_activated")
    val formRequestActivated: Boolean? = null
) {
    /**
     * Returns cover when it is non-null, even if it is empty, and otherwise a fixed default cover
     * URL.
     */
    val coverUrlOrDefault: String get() {
        return cover ?: "https://storage.googleapis.com/s5-bucket/queensgate/defaults/school-cover%402x.png"
    }
    /**
     * Falls back to the fixed default avatar URL only when image is null.
     */
    val imageUrlOrDefault: String get() {
        return image ?: "https://storage.googleapis.com/s5-bucket/queensgate/defaults/school-avatar%402x.png"
    }
}
