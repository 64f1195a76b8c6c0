/*
 * Models a quote read by Gson, with nested asset and audio timing data. The secondary constructors
 * build a sparse quote from a QuoteRef, and merge lets a newer, partial quote take fields it lacks
 * from an older one.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * Marks an unknown position; QuoteRef uses it as the default positionSeconds and whenever parsing
 * finds no position part.
 */
const val UNDEFINED_POSITION = -1L

data class Quote(
    val id: String?,
    val shares: Map<String, Int>?,
    val text: String?,
    @field:SerializedName(value = "form") val formId: String?,
    var slug: String?,
    @field:SerializedName(value = "sentence") val sentenceId: Int,
    val position: Float?,
    val authors: List<Author>?,
    @field:SerializedName("_me") val me: Highlight?,
    @field:SerializedName(value = "segmentation") val segmentationId: String,
    val asset: Asset?,
    val audio: Audio?
) {
    data class Asset(
        val slug: String,
        val title: String?,
        @field:SerializedName("spine_index") val spineIndex: Int?
    )
    data class Audio(
        val start: Float,
        val end: Float
    )

    constructor(quoteRef: QuoteRef): this(null, quoteRef)
    /**
     * Shares, slug, position, authors, me, asset and audio stay null; text is read from the ref's
     * mutable text property at call time.
     */
    constructor(id: String?, quoteRef: QuoteRef): this(id, null, quoteRef.text, quoteRef.formId, null, quoteRef.sentenceId, null, null, null, quoteRef.segmentationId, null, null)
    constructor(id: String?, quoteRef: QuoteRef, me: Highlight?): this(id, null, quoteRef.text, quoteRef.formId, null, quoteRef.sentenceId, null, null, me, quoteRef.segmentationId, null, null)

    companion object {
        /**
         * Only the fields listed fall back to the old value; slug, sentenceId, segmentationId,
         * asset and audio always come from newQuote. Example: new id null and old id "a" gives id
         * "a".
         */
        fun merge(oldQuote: Quote?, newQuote: Quote): Quote =
            if (oldQuote == null) newQuote else newQuote.copy(
                id = newQuote.id ?: oldQuote.id,
                shares = newQuote.shares ?: oldQuote.shares,
                text = newQuote.text ?: oldQuote.text,
                formId = newQuote.formId ?: oldQuote.formId,
                position = newQuote.position ?: oldQuote.position,
                authors = newQuote.authors ?: oldQuote.authors,
                me = newQuote.me ?: oldQuote.me
            )
    }
}
