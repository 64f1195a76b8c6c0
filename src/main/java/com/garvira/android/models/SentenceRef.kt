/*
 * Pairs an integer id with an asset string.
 */
package com.garvira.android.models

data class SentenceRef(
    val id: Int,
    val asset: String
)
