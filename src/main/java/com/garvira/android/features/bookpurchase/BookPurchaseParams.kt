package com.garvira.android.features.bookpurchase

import androidx.annotation.Keep
import com.garvira.android.models.Price

@Keep
data class BookPurchaseParams(
    val formId: String,
    val price: Price.Store,
    val purchaserKind: String? = null,
    val purchaserId: String? = null,
    val recipientUserIds: List<String> = emptyList(),
    val courseCount: Int = 0
)
