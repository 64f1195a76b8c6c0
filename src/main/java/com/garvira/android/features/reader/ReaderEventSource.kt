/*
 * Listens to a server event stream for one form. When an event names a quote, it dispatches a
 * request to fetch that quote with this reader's reading context, session and segmentation ids.
 */
package com.garvira.android.features.reader

import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import app.network.EventSourceClient
import app.network.GarviraApiService
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.models.ReadingContext
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Call

class ReaderEventSource(
        owner: LifecycleOwner,
        private val formId: String,
        private val readingContext: ReadingContext,
        private val sessionId: String,
        private val segmentationId: String
) : EventSourceClient(owner, "ReaderEventSource-$formId"), AppComponent {

    /**
     * Opens the stream for this form and session, passing the reading context as a header value.
     */
    override fun newCall(dragonstoneClient: GarviraApiService): Call<ResponseBody> =
            dragonstoneClient.watchForm(
                    formId,
                    sessionId,
                    readingContext.headerValue)

    override fun onEvent(id: String?, event: String?, data: String) {
        // Malformed JSON is logged and the event is dropped. Events without a string "quote" field
        // are ignored. For example, data {"quote":"q1"} dispatches FetchById for "q1".
        val dataMap: Map<String, Any> = try {
            Gson().fromJson(data, object : TypeToken<Map<String, Any>>() {}.type)
        } catch (e: Throwable) {
            eventReporter.logInfo("malformed reader event", e)
            return
        }

        (dataMap["quote"] as? String)?.let { quoteId ->
            store.dispatch(QuotesRequests.FetchById(
                    quoteId,
                    readingContext,
                    sessionId,
                    segmentationId))
        }
    }
}
