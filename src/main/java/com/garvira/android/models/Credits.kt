/*
 * Pairs an amount, as a Double, with a currency string.
 */
package com.garvira.android.models

data class Credits(
    val amount: Double,
    val currency: String
)
