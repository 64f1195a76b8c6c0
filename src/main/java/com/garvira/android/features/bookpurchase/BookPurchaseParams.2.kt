package com.garvira.android.features.bookpurchase

import android.os.Bundle
import app.core.AppConfig
import com.garvira.android.extensions.putJsonValue
import com.google.gson.reflect.TypeToken

/**
 * Returns the [BookPurchaseParams] stored in this bundle.
 */
fun Bundle.getBookPurchaseParams(): BookPurchaseParams? {
    // Returns null when no params were stored under this key.
    return getString("book_purchase_params", null)?.let {
        AppConfig.createGson().create()
            .fromJson<BookPurchaseParams?>(it, object : TypeToken<BookPurchaseParams>() {}.type)
    }
}

/**
 * Stores the [BookPurchaseParams] in this bundle.
 */
fun Bundle.setBookPurchaseParams(value: BookPurchaseParams?) {
    // Uses the same key that getBookPurchaseParams reads.
    putJsonValue(this, "book_purchase_params", value)
}
