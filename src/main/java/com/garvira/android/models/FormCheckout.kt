/*
 * Pairs the paid checkout price with optional recipient IDs, read from the JSON keys paid and for.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class FormCheckout(
    @SerializedName("paid")
    val price: Price.Checkout,
    @SerializedName("for")
    val recipientIds: List<String>?,
)
