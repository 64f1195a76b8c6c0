/*
 * Holds the state a highlight form works with: the chosen color, the quote id and reference, the
 * form id, the reading context, the session id, and whether the item is archived and the user
 * connected.
 */
package com.garvira.android.components

import com.garvira.android.models.Highlight
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext

data class HighlightFormState(
    val currentColor: Highlight.Color?,
    val quoteId: String?,
    val quoteRef: QuoteRef?,
    val formId: String?,
    val readingContext: ReadingContext,
    val sessionId: String?,
    val isArchived: Boolean,
    val isUserConnected: Boolean
) {
    /**
     * Prints every field under the label Data.
     */
    override fun toString(): String =
        "Data(currentColor=$currentColor, quoteId=$quoteId, quoteRef=$quoteRef, formId=$formId, " +
            "readingContext=$readingContext, sessionId=$sessionId, isArchived=$isArchived, " +
            "isUserConnected=$isUserConnected)"
}
