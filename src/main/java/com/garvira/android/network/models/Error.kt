/*
 * Holds a server error payload; the JSON key error fills message, and both fields may be null.
 */
package com.garvira.android.network.models

import com.google.gson.annotations.SerializedName

data class Error(
    val status: Int?,
    @SerializedName("error") val message: String?
)
