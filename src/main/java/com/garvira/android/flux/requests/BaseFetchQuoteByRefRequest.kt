/*
 * Fetches a single quote for a QuoteRef, choosing between two API endpoints based on which fields
 * the ref has set.
 */
package com.garvira.android.flux.requests

import app.network.GarviraApiService
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import retrofit2.Call

abstract class BaseFetchQuoteByRefRequest(
    protected val quoteRef: QuoteRef
) : DragonstoneRequest<Quote>() {

    override fun buildRequestCall(client: GarviraApiService): Call<Quote> {
        // A non-null assetId selects the lookup by asset and positionSeconds; otherwise the quote
        // is found by sentenceId. Both lookups use formId and segmentationId.
        return if (quoteRef.assetId != null) {
            client.getFormPositionQuote(
                quoteRef.formId,
                quoteRef.segmentationId,
                quoteRef.assetId,
                quoteRef.positionSeconds
            )
        } else {
            client.getSentenceQuote(
                quoteRef.formId,
                quoteRef.segmentationId,
                quoteRef.sentenceId
            )
        }
    }
}
