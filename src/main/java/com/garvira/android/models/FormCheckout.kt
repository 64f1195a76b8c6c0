package com.garvira.android.models

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Price maps from "paid"; recipientIds from "for", and may be null.
 */
data class FormCheckout(
    @JsonName("paid")
    val price: Price.Checkout,
    @JsonName("for")
    val recipientIds: List<String>?,
)
