package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * The SerializedName annotations map JSON keys such as "activity" and "user" to these renamed
 * properties; the values are ids, not nested objects.
 */
data class Comment(
    val id: String,
    @SerializedName(value = "activity") val feedItemId: String,
    val content: UserContent,
    val created: EpochTimestamp,
    @SerializedName(value = "user") val userId: String,
    val acl: Acl? = null,
)
