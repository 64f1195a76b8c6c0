/*
 * Pairs a translation result with a flag for whether it is bookmarked.
 */
package com.garvira.android.models

data class TranslationEntry(
        val result: String,
        val bookmarked: Boolean,
)
