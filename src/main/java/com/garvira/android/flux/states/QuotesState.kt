package com.garvira.android.flux.states

import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReaderContext
import com.garvira.android.models.UserHighlight
import org.rekotlin.StateType

/**
 * Quotes are kept per namespace so course, school and public contexts never share entries.
 */
data class QuotesState(
    val namespaces: Map<String, Quotes> = mapOf(),
    val backgrounds: List<String> = listOf(),
) : StateType {
    /**
     * Get the stored namespace for a given readerContext.
     */
    fun ns(readerContext: ReaderContext?) = namespaces[getNsName(readerContext)] ?: Quotes()

    /**
     * Return a modified copy of {@code this} with {@code ns} stored into it, referenced by a readerContext.
     */
    fun copyNs(readerContext: ReaderContext?, ns: Quotes) = this.copy(namespaces = namespaces +
        (getNsName(readerContext) to ns))

    /**
     * All maps here are keyed by quote id except quotesByRef, so a quote may appear under both
     * keys.
     */
    data class Quotes(
        val quotesById: Map<String, Quote> = mapOf(),
        val quotesByRef: Map<QuoteRef, Quote> = mapOf(),
        /**
         * Quote id -> Total annotation count
         */
        val annotationCountsById: Map<String, Int> = mapOf(),
        /**
         * Quote id -> Annotation (post) ids
         */
        val annotationsForQuote: Map<String, List<String>> = mapOf(),
        /**
         * Quote id -> Total highlight count
         */
        val highlightCountsById: Map<String, Int> = mapOf(),
        /**
         * Quote id -> Highlights
         */
        val highlightsForQuote: Map<String, List<UserHighlight>> = mapOf(),
    )
}
