/*
 * Wraps a purchase item together with an optional action callback.
 */
package com.garvira.android.components

import com.garvira.android.models.PurchaseItem

data class PurchaseItemHolder(val purchaseItem: PurchaseItem) {

    /**
     * onAction sits outside the constructor, so equality, hashing and toString ignore it.
     */
    var onAction: (() -> Unit)? = null

    override fun toString(): String = "Data(purchaseItem=$purchaseItem)"
}
