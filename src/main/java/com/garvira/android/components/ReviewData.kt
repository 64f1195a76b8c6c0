/*
 * Review row settings. Every field has a default, so ReviewData() means no review id, no separator
 * and no mode.
 */
package com.garvira.android.components

data class ReviewData(
    val reviewId: String? = null,
    val showSeparator: Boolean = false,
    val mode: InfoSection? = null
) {
    override fun toString(): String =
        "Data(reviewId=$reviewId, showSeparator=$showSeparator, mode=$mode)"
}
