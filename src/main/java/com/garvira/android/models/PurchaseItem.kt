/*
 * Models one purchase record for Gson, renaming three JSON keys; license count and paid price are
 * nullable with null defaults.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class PurchaseItem(
    val created: EpochTimestamp,
    @SerializedName("id") val purchaseId: String,
    @SerializedName("form") val formId: String,
    @SerializedName("nbr_licences") val licenseCount: Int? = null,
    val paid: Price.Paid? = null,
    val status: String,
)
