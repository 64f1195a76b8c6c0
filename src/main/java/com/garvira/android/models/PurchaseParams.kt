/*
 * Gson-mapped purchase parameter shapes, one data class per payment route, where SerializedName
 * ties properties to JSON keys such as price_key and for.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

sealed class PurchaseParams {
    /**
     * Only the price key, purchaser, recipient ids and amount are required; currency, credits,
     * licence and payment id default to null.
     */
    data class Stripe(
            @SerializedName("price_key") val priceKey: String,
            @SerializedName("purchaser") val purchaserInfo: PurchaserInfo,
            @SerializedName("for") val recipientIds: List<String>,
            val amount: Int,
            val currency: String? = null,
            val credits: Int? = null,
            val licence: PurchaseLicence? = null,
            @SerializedName("payment_id") val paymentId: String? = null,
    ) : PurchaseParams()

    /**
     * Takes a publisher_currency alongside the amount and has no purchaser field.
     */
    data class PublisherCredits(
            @SerializedName("price_key") val priceKey: String,
            val amount: Int,
            @SerializedName("publisher_currency") val publisherCurrency: String,
            @SerializedName("for") val recipientIds: List<String>,
    ) : PurchaseParams()

    data class SimonSchuster(
            @SerializedName("price_key") val priceKey: String,
            @SerializedName("for") val recipientIds: List<String>,
    )

    data class MediumEmployee(
            @SerializedName("price_key") val priceKey: String,
            @SerializedName("for") val recipientIds: List<String>,
    )
}
