/*
 * Pairs a store price with its selection flag; onClick sits outside the constructor, so equality
 * and copy ignore it.
 */
package com.garvira.android.components

import android.content.Context
import com.garvira.android.models.Price

data class PriceOption(
    val price: Price.Store,
    val isSelected: Boolean
) {
    var onClick: ((Context) -> Unit)? = null
}
