package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * All bounds are optional; durationSeconds holds a length in seconds.
 */
data class PurchaseLicence(
    val after: EpochTimestamp? = null,
    val before: EpochTimestamp? = null,
    @c("duration") val durationSeconds: Long? = null,
)
