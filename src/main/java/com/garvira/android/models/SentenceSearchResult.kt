/*
 * Holds one sentence hit: its segmentation, sentence number, asset, text and form.
 */
package com.garvira.android.models

data class SentenceSearchResult(
    val segmentation: String,
    val sentence: Int,
    val asset: String,
    val text: String,
    val form: SentenceFormSearchResult
)
