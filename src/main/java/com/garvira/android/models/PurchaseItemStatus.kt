/*
 * String constants for the two purchase item states, paid and refunded.
 */
package com.garvira.android.models

object PurchaseItemStatus {
    const val PAID = "paid"
    const val REFUNDED = "refunded"
}
