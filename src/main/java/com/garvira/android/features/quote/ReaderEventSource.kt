/*
 * Watches one form over a server event stream and turns its events into store refreshes. newCall
 * opens the watchForm request for the form, session and reading-context header. onEvent parses
 * each event's data as a JSON map. When the map has a string "quote" entry, it dispatches fresh
 * fetches of that quote's highlights, annotations with replies, and reactions. Unparseable data is
 * logged and dropped.
 */
package com.garvira.android.features.quote

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.models.ReadingContext
import com.garvira.android.network.models.Model
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.core.AppComponent
import okhttp3.ResponseBody
import retrofit2.Call
import app.network.GarviraApiService as ApiClient
import app.network.EventSourceClient

class ReaderEventSource(
    owner: LifecycleOwner,
    private val formId: String,
    private val readingContext: ReadingContext?,
    private val sessionId: String?
) : EventSourceClient(owner, "ReaderEventSource-$formId"), AppComponent {

    /**
     * A null readingContext is sent as ReadingContext.DEFAULT's header here, while the dispatches
     * in onEvent pass the nullable value unchanged.
     */
    override fun newCall(dragonstoneClient: ApiClient): Call<ResponseBody> =
        dragonstoneClient.watchForm(formId, sessionId, (readingContext ?: ReadingContext.DEFAULT).headerValue)

    override fun onEvent(id: String?, event: String?, data: String) {
        // Any parse failure is reported and that single event is skipped; the stream itself is
        // left open.
        val eventData: Map<String, Any> = try {
            Gson().fromJson(data, ReaderEventMapType().type)
        } catch (e: Throwable) {
            eventReporter.logError("malformed reader event", e)
            return
        }

        // Only events naming a quote id trigger work: highlights, annotations (with their replies) and
        // reactions for that quote are fetched again.
        val quoteId = eventData["quote"] as? String
        if (quoteId != null) {
            store.dispatch(QuotesRequests.FetchHighlightsForQuote(quoteId, readingContext))
            store.dispatch(QuotesRequests.FetchAnnotationsForQuote(quoteId, readingContext, sessionId, fetchReplies = true))
            store.dispatch(ReactionsRequests.Fetch(Model.QUOTES, quoteId, readingContext))
        }
    }

    /**
     * A TypeToken subclass keeps the Map<String, Any> type for Gson. A "quote" value that is not a
     * string fails the as? cast and is ignored.
     */
    private class ReaderEventMapType: TypeToken<Map<String, Any>>()

}
