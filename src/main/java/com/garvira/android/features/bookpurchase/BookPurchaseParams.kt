/*
 * Carries the purchase state between the flow's screens as one value. It is stored as JSON in a
 * Bundle under one fixed key and read back with Gson.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import androidx.annotation.Keep
import app.core.AppConfig
import com.garvira.android.extensions.putJsonValue
import com.garvira.android.models.Price
import com.google.gson.reflect.TypeToken

@Keep
data class BookPurchaseParams(
    val formId: String,
    val price: Price.Store,
    val purchaserKind: String? = null,
    val purchaserId: String? = null,
    val recipientUserIds: List<String> = emptyList(),
    val courseCount: Int = 0
)

/**
 * Returns the [BookPurchaseParams] stored in this bundle.
 */
fun Bundle.getBookPurchaseParams(): BookPurchaseParams? {
    /**
     * Returns null when the key is absent; JSON that does not parse surfaces as a Gson exception.
     */
    return getString("book_purchase_params", null)?.let {
        AppConfig.createGson().create()
            .fromJson<BookPurchaseParams?>(it, object : TypeToken<BookPurchaseParams>() {}.type)
    }
}

/**
 * Stores the [BookPurchaseParams] in this bundle.
 */
fun Bundle.setBookPurchaseParams(value: BookPurchaseParams?) {
    putJsonValue(this, "book_purchase_params", value)
}
