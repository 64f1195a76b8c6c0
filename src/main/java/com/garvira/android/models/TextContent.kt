/*
 * Holds a piece of text with an optional user id, link, content type and email, read from JSON.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class TextContent(
    val text: String,
    @SerializedName("user") val userId: String? = null,
    val href: String? = null,
    @SerializedName("content_type") val contentType: String? = null,
    val email: String? = null,
)
