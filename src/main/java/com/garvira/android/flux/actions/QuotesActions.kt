/*
 * Groups ReKotlin actions carrying quotes, string-keyed annotation and highlight counts, per-quote
 * annotation ids and highlights, and a background list; every action except SetBackgrounds also
 * carries a nullable ReadingContext.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Quote
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserHighlight
import org.rekotlin.Action

class QuotesActions {

    /**
     * formId and segmentationId are both nullable, while the quotes list must be supplied.
     */
    data class UpdateQuotes(
            val formId: String?,
            val segmentationId: String?,
            val quotes: List<Quote>,
            val readingContext: ReadingContext?
    ) : Action

    data class UpdateAnnotationCounts(
            val annotationCountMap: Map<String, Int>,
            val readingContext: ReadingContext?
    ) : Action

    data class UpdateAnnotationsForQuote(
            val quoteId: String,
            val readingContext: ReadingContext?,
            val annotationsIds: List<String>,
            val offset: Int,
            val totalCount: Int?
    ) : Action

    data class UpdateHighlightCounts(
        val highlightCountMap: Map<String, Int>,
        val readingContext: ReadingContext?
    ) : Action

    data class UpdateHighlightsForQuote(
         val quoteId: String,
         val highlights: List<UserHighlight>,
         val readingContext: ReadingContext?
    ) : Action

    /**
     * Unlike every other list field here, backgrounds is nullable, so a null list and an empty
     * list are distinct values.
     */
    data class SetBackgrounds(val backgrounds: List<String>?) : Action
}
