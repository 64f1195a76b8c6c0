package com.garvira.android.models

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Duration is held in seconds; either extent may be absent.
 */
data class FormExtents(
    val pages: Int? = null,
    @JsonName("duration")
    val durationSeconds: Long? = null
)
