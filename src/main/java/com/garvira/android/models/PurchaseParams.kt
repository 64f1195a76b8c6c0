package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

/**
 * Each case carries a price key and the recipient ids in "for".
 */
sealed class PurchaseParams {
    /**
     * Only currency, credits, licence and paymentId may be omitted.
     */
    data class Stripe(
            @c("price_key") val priceKey: String,
            @c("purchaser") val purchaserInfo: PurchaserInfo,
            @c("for") val recipientIds: List<String>,
            val amount: Int,
            val currency: String? = null,
            val credits: Int? = null,
            val licence: PurchaseLicence? = null,
            @c("payment_id") val paymentId: String? = null,
    ) : PurchaseParams()

    /**
     * Unlike Stripe, the currency here is required and sent as "publisher_currency".
     */
    data class PublisherCredits(
            @c("price_key") val priceKey: String,
            val amount: Int,
            @c("publisher_currency") val publisherCurrency: String,
            @c("for") val recipientIds: List<String>,
    ) : PurchaseParams()

    /**
     * Not a subclass of PurchaseParams, so a when over PurchaseParams never matches it.
     */
    data class SimonSchuster(
            @c("price_key") val priceKey: String,
            @c("for") val recipientIds: List<String>,
    )

    data class MediumEmployee(
            @c("price_key") val priceKey: String,
            @c("for") val recipientIds: List<String>,
    )
}
