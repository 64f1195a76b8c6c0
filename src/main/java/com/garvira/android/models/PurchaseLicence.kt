/*
 * Licence terms whose fields all default to null: optional after and before timestamps, and a
 * length in seconds mapped to the JSON key duration.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class PurchaseLicence(
    val after: EpochTimestamp? = null,
    val before: EpochTimestamp? = null,
    @SerializedName("duration") val durationSeconds: Long? = null,
)
