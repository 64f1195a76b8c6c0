/*
 * Holds optional length data: the page count and the JSON duration value.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class FormExtents(
    val pages: Int? = null,
    @SerializedName("duration")
    val durationSeconds: Long? = null
)
