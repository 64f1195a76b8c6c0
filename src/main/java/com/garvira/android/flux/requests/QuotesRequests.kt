/*
 * Groups the network requests for quotes, each a DragonstoneRequest or AsyncAction that builds its
 * call in buildRequestCall and, in onSuccess, dispatches state updates plus follow-up requests. A
 * single-quote fetch fans out into form, reaction, highlight and annotation fetches, while a
 * segmentation fetch fans out into batched count requests. Highlight changes go in stages: a
 * Params object builds BaseHighlightUpdateRequest, which either asks for login or resolves the
 * QuoteRef to an id and enqueues PutQuoteHighlight.Params through OfflineActions. That request
 * then sends the color body and refreshes counts and highlights. HighlightOperation is read back
 * from JSON through HighlightOperationAdapter by its kind value.
 */
package com.garvira.android.flux.requests

import app.network.GarviraApiService as ApiService
import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.garvira.android.extensions.countHeaderValue
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.AudioActions.SetQuoteIdToAudioAnnotationState
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.QuotesActions.SetBackgrounds
import com.garvira.android.flux.actions.QuotesActions.UpdateAnnotationCounts
import com.garvira.android.flux.actions.QuotesActions.UpdateAnnotationsForQuote
import com.garvira.android.flux.actions.QuotesActions.UpdateHighlightCounts
import com.garvira.android.flux.actions.QuotesActions.UpdateHighlightsForQuote
import com.garvira.android.flux.actions.QuotesActions.UpdateQuotes
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.requests.AnnotationsRequests.FetchAnnotationReplies
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.AnnotationRef
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Highlight
import com.garvira.android.models.PostingContext
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserHighlight
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.ColorBody
import com.garvira.android.network.models.Model
import com.garvira.android.network.models.RawResponse
import analytics.Action
import analytics.formMetadata
import analytics.highlightColorAnalyticsName
import analytics.postingContextMetadata
import retrofit2.Call
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.plus
import app.core.Logger
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.rekotlin.DispatchFunction

object QuotesRequests {

    /**
     * Loads one quote by id, optionally within a segmentation, and on success stores it and starts
     * the per-quote follow-up fetches.
     */
    class FetchById(
        private val quoteId: String,
        private val readingContext: ReadingContext?,
        private val sessionId: String?,
        private val segmentationId: String? = null
    ) : DragonstoneRequest<Quote>() {
        override fun onSuccess(result: Quote, headers: Headers) {
            // The form is fetched only when the quote names one; a null formId skips it.
            if (result.formId != null) {
                dispatch(FormsRequests.Fetch(result.formId))
            }
            // No formId or segmentation is passed here, unlike FetchByRef, which takes both from
            // its QuoteRef.
            dispatch(UpdateQuotes(null, null, listOf(result), readingContext))
            // Reactions, highlights and annotations are keyed by the quote id, so none of them are
            // fetched when the response has no id.
            if (result.id != null) {
                dispatch(ReactionsRequests.Fetch(Model.QUOTES, result.id, readingContext))
                dispatch(FetchHighlightsForQuote(result.id, readingContext))
                // fetchReplies = true also starts a reply fetch for every annotation on this first
                // page.
                dispatch(FetchAnnotationsForQuote(result.id, readingContext, sessionId = sessionId, fetchReplies = true))
                // Segmentation quotes are loaded only when the reader currently shows this quote's
                // form and also has a segmentation id and a reading context.
                if (result.formId != null && state.reader.formId == result.formId) {
                    state.reader.segmentationId
                        ?.takeIf { readingContext != null }
                        ?.let {
                            // Min and max sentence are both the quote's sentenceId, so the range
                            // covers one sentence, e.g. sentence 12 gives 12..12; the takeIf above
                            // ensures readingContext is non-null for the !!.
                            dispatch(
                                FetchInSegmentation(
                                    result.formId,
                                    it,
                                    result.sentenceId,
                                    result.sentenceId,
                                    readingContext!!
                                )
                            )
                        }
                }
            }
        }

        override fun buildRequestCall(client: ApiService): Call<Quote> {
            // segmentationId is null unless the caller passed one.
            return client.getQuote(quoteId, segmentationId)
        }
    }

    /**
     * Same fan-out as FetchById, but the quote is resolved from a QuoteRef and stored under that
     * ref's form and segmentation.
     */
    class FetchByRef(
        quoteRef: QuoteRef,
        private val readingContext: ReadingContext?,
        private val sessionId: String? = null
    ) : BaseFetchQuoteByRefRequest(quoteRef) {
        override fun onSuccess(result: Quote, headers: Headers) {
            if (result.formId != null) {
                dispatch(FormsRequests.Fetch(result.formId))
            }
            dispatch(UpdateQuotes(quoteRef.formId, quoteRef.segmentationId, listOf(result), readingContext))

            if (result.id != null) {
                dispatch(ReactionsRequests.Fetch(Model.QUOTES, result.id, readingContext))
                dispatch(FetchHighlightsForQuote(result.id, readingContext))
                dispatch(FetchAnnotationsForQuote(result.id, readingContext, sessionId = sessionId, fetchReplies = true))
                // The audio annotation state gets the id only if the reader still has this exact
                // ref selected when the response arrives.
                if (state.reader.selectedQuoteRef == quoteRef) {
                    dispatch(SetQuoteIdToAudioAnnotationState(result.id))
                }
            }
        }
    }

    /**
     * Resolves a QuoteRef to a quote and then queues a reaction post for it through the offline
     * queue.
     */
    class FetchByRefAddReactionRequest(
        val params: Params
    ) : BaseFetchQuoteByRefRequest(params.quoteRef) {
        /**
         * Describes the pending reaction; buildAsyncAction turns it back into this request, and
         * localId defaults to a freshly generated id.
         */
        data class Params(
            val quoteRef: QuoteRef,
            val character: String,
            val postingContext: PostingContext,
            override val localId: String = generateLocalId()
        ) : ActionParams {
            override val type: ActionParams.Type = ActionParams.Type.FETCH_QUOTE_ADD_REACTION

            override fun buildAsyncAction(): AsyncAction<*> {
                return FetchByRefAddReactionRequest(this)
            }
        }

        override fun onSuccess(result: Quote, headers: Headers) {
            // If the quote has no id, the local id stands in as the target, so the queued post
            // still has one.
            val quoteIdOrPlaceholder = result.id ?: params.localId
            dispatch(
                OfflineActions.Enqueue(
                    ReactionsRequests.Params.Post(
                        Model.QUOTES,
                        quoteIdOrPlaceholder,
                        params.character,
                        params.postingContext,
                        params.localId
                    )
                )
            )
        }
    }

    /**
     * Fetches many quotes in one batch call, with one GET sub-request per id.
     */
    class BatchFetchById(private val quoteIds: List<String>, private val readingContext: ReadingContext?) :
        DragonstoneRequest<List<BatchResponseItem<Quote>>>() {
        override fun onSuccess(result: List<BatchResponseItem<Quote>>, headers: Headers) {
            // Items whose body is null add no form id and no quote, so both lists can be shorter
            // than quoteIds.
            val formIds = result.mapNotNull { it.body?.formId }
            dispatch(FormsRequests.BatchFetch(formIds))
            val quotes = result.mapNotNull { it.body }
            dispatch(UpdateQuotes(null, null, quotes, readingContext))
        }

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<Quote>>>? {
            // An empty id list yields no call object at all.
            if (quoteIds.isEmpty()) return null
            // Each id becomes a GET on /quotes/<id>; e.g. ids a and b give two Batch entries in
            // one JSON array body.
            val batches = quoteIds.map { Batch("GET", "/quotes/$it") }
            val batchBody = RequestBody.create("application/json".toMediaTypeOrNull(), Gson().toJson(batches))
            return client.batchQuotes(batchBody, readingContext?.headerValue)
        }
    }

    /**
     * Loads the quotes of a form's segmentation between two sentence ids, then batch-loads their
     * reactions and counts.
     */
    class FetchInSegmentation(
        private val formId: String,
        private val segmentationId: String,
        private val minSentenceId: Int,
        private val maxSentenceId: Int,
        private val readingContext: ReadingContext
    ) : DragonstoneRequest<List<Quote>>() {
        override fun onSuccess(result: List<Quote>, headers: Headers) {
            // Every returned quote is copied with this request's formId, so each stored quote
            // carries the form it was requested for.
            val quotes = result.map { quote -> quote.copy(formId = formId) }

            dispatch(
                UpdateQuotes(
                    formId,
                    segmentationId,
                    quotes,
                    readingContext
                )
            )

            // Quotes without an id are stored above but left out of the follow-up requests.
            val quoteIds = quotes.mapNotNull { quote ->
                quote.id
            }

            if (quoteIds.isNotEmpty()) {
                // The Me reading context skips reactions and both count requests; any other
                // context loads all three for the same id list.
                if (readingContext != ReadingContext.Me) {
                    dispatch(ReactionsRequests.BatchFetch(Model.QUOTES, quoteIds, readingContext))
                    dispatch(BatchFetchAnnotationCounts(quoteIds, readingContext))
                    dispatch(BatchFetchHighlightCounts(quoteIds, readingContext))
                }
            }
        }

        override fun buildRequestCall(client: ApiService): Call<List<Quote>> {
            return client.getSegmentationQuotes(
                formId,
                segmentationId,
                minSentenceId,
                maxSentenceId,
                readingContext.headerValue
            )
        }
    }

    /**
     * Loads one page of annotation refs for a quote: limit items starting at offset, which is 20
     * items from 0 by default.
     */
    class FetchAnnotationsForQuote(
        val quoteId: String,
        val readingContext: ReadingContext?,
        private val sessionId: String?,
        val offset: Int = 0,
        val limit: Int = 20,
        val fetchReplies: Boolean = false
    ) : DragonstoneRequest<List<AnnotationRef>>() {
        override fun onSuccess(result: List<AnnotationRef>, headers: Headers) {
            // The update gets the page offset and the total read from the response's count header
            // along with the annotation ids of this page.
            dispatch(
                UpdateAnnotationsForQuote(
                    quoteId,
                    readingContext,
                    result.map { it.annotationId },
                    offset,
                    headers.countHeaderValue()
                )
            )

            // Each annotation on the page triggers its own reply fetch, so a full page of 20
            // starts 20 requests.
            if (fetchReplies) {
                result.forEach { annotationRef ->
                    dispatch(FetchAnnotationReplies(annotationRef.annotationId))
                }
            }
        }

        /**
         * A null readingContext falls back to ReadingContext.DEFAULT for the header only;
         * onSuccess still passes the null along.
         */
        override fun buildRequestCall(client: ApiService): Call<List<AnnotationRef>> {
            return client.getQuoteAnnotations(
                quoteId,
                limit,
                offset,
                sessionId,
                (readingContext ?: ReadingContext.DEFAULT).headerValue
            )
        }
    }

    /**
     * Gets annotation counts for many quotes with one batch call, reading each count from a
     * sub-response's headers.
     */
    class BatchFetchAnnotationCounts(private val quoteIds: List<String>, private val readingContext: ReadingContext) : DragonstoneRequest<List<BatchResponseItem<List<AnnotationRef>>>>() {
        override fun onSuccess(result: List<BatchResponseItem<List<AnnotationRef>>>, headers: Headers) {
            // Batch responses come back in request order; quotes without a count header are left out
            val countByQuoteId =
                quoteIds.mapIndexed { i, quoteId -> quoteId to result.getOrNull(i)?.headers?.countHeaderValue() }
                    .toMap()
                    .filterValues { it != null }
                    .mapValues { it.value!! }


            // For ids a, b, c where a's header count is 5, b has none and only two items came
            // back, the map is {a=5}; a repeated id keeps its later value.
            dispatch(UpdateAnnotationCounts(countByQuoteId, readingContext))
        }

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<List<AnnotationRef>>>> {
            // Only the headers of each sub-response are used, though each sub-request is a GET of
            // the full annotation list.
            val batches = quoteIds.map { Batch("GET", "/quotes/$it/annotations") }
            val batchBody = RequestBody.create("application/json".toMediaTypeOrNull(), Gson().toJson(batches))
            return client.batchAnnotationRefs(batchBody, readingContext.headerValue)
        }
    }

    /**
     * Put and remove share one implementation; the two classes differ only in which Params subtype
     * builds them.
     */
    class PutHighlightByRef(params: BaseHighlightUpdateRequest.Params) : BaseHighlightUpdateRequest(params)
    class RemoveHighlightByRef(params: BaseHighlightUpdateRequest.Params) : BaseHighlightUpdateRequest(params)

    /**
     * Resolves the QuoteRef to an id and queues the actual highlight write offline.
     */
    class FetchByRefHighlightUpdateRequest(
        quoteRef: QuoteRef,
        private val operation: HighlightOperation,
        private val sessionId: String?,
        private val oldLocalId: String
    ) : BaseFetchQuoteByRefRequest(quoteRef) {
        override fun onSuccess(result: Quote, headers: Headers) {
            // A quote without an id throws here, because the queued write needs a real quote id.
            val quoteId = result.id ?: throw Error()
            // oldLocalId becomes the queued Params' localId, so the queued write keeps the id of
            // the by-ref Params that started it.
            dispatch(
                OfflineActions.Enqueue(
                    PutQuoteHighlight.Params(quoteId, quoteRef.formId, operation, sessionId, oldLocalId)
                )
            )
        }
    }

    /**
     * Entry point for highlight changes by QuoteRef; run only picks the next action and dispatches
     * it, on the main dispatcher of GlobalScope.
     */
    abstract class BaseHighlightUpdateRequest(val params: Params) : AsyncAction<Unit>() {
        override val coroutineScope: CoroutineScope
            get() = GlobalScope + Dispatchers.Main

        @Suppress("TooGenericExceptionCaught")
        override suspend fun run(dispatch: DispatchFunction, state: AppState): Result<Unit> {
            try {
                dispatch(
                    when {
                        // Without a user id, login is requested with this action handed along;
                        // otherwise the ref is resolved and the write queued.
                        state.auth.id == null -> AuthActions.RequestLogin(this)

                        else -> FetchByRefHighlightUpdateRequest(
                            params.quoteRef,
                            params.operation,
                            params.sessionId,
                            params.localId
                        )
                    }
                )
            } catch (e: Throwable) {
                // Any throwable from dispatch ends in a log, the error dialog and a failed Result;
                // otherwise run reports success once dispatching returns, not after any server
                // write.
                Logger.error(e, "QuotesRequests.BaseHighlightUpdateRequest failure!")
                dispatch(FeedbackAction.ShowDialog { HighlightUpdateDialogFragment() })
                return Result.failure(e)
            }
            return Result.success(Unit)
        }

        /**
         * Exactly two subtypes, Put and Remove, each building its matching request class.
         */
        sealed class Params : ActionParams {
            abstract val operation: HighlightOperation
            abstract val quoteRef: QuoteRef
            abstract val sessionId: String?

            override fun cancels(other: ActionParams): Boolean {
                // A Put or a Remove matches any other Params for the same QuoteRef whatever its
                // operation, e.g. a queued Put and a new Remove on one ref.
                return other is Params && other.quoteRef == quoteRef
            }

            data class Put(
                override val operation: HighlightOperation.PutColor,
                override val quoteRef: QuoteRef,
                override val sessionId: String?,
                val color: Highlight.Color,
                override val localId: String = generateLocalId()
            ) : Params() {
                /**
                 * This type marks the by-ref flow, distinct from the by-id
                 * PutQuoteHighlight.Params.
                 */
                override val type: ActionParams.Type = ActionParams.Type.PUT_QUOTE_HIGHLIGHT_BY_REF

                override fun buildAsyncAction(): AsyncAction<*> {
                    return PutHighlightByRef(this)
                }
            }

            data class Remove(
                override val operation: HighlightOperation.RemoveColor,
                override val quoteRef: QuoteRef,
                override val sessionId: String?,
                override val localId: String = generateLocalId()
            ) : Params() {
                override val type: ActionParams.Type = ActionParams.Type.REMOVE_QUOTE_HIGHLIGHT_BY_REF
                override fun buildAsyncAction(): AsyncAction<*> {
                    return RemoveHighlightByRef(this)
                }
            }
        }
    }

    /**
     * Reads a HighlightOperation from JSON by its kind field: put gives PutColor, remove gives
     * RemoveColor, and any other value throws IllegalArgumentException.
     */
    private object HighlightOperationAdapter : DiscriminatedTypeAdapter<HighlightOperation>("kind") {
        override fun readObject(jsonObject: JsonObject, type: String): HighlightOperation {
            return when (type) {
                HighlightOperation.PutColor.KIND -> Gson().fromJson(
                    jsonObject,
                    HighlightOperation.PutColor::class.java
                )

                HighlightOperation.RemoveColor.KIND -> Gson().fromJson(
                    jsonObject,
                    HighlightOperation.RemoveColor::class.java
                )

                else -> throw IllegalArgumentException()
            }
        }
    }

    /**
     * kind is fixed per subtype through its KIND constant and is the value the adapter switches on
     * when reading.
     */
    @JsonAdapter(HighlightOperationAdapter::class)
    sealed class HighlightOperation(private val kind: String) {
        abstract fun buildColorBody(): ColorBody
        /**
         * postingContext supplies the acl for the body, the request header and the reading context
         * for the follow-up refreshes.
         */
        abstract val postingContext: PostingContext

        abstract fun analyticsEvent(formId: String?, state: AppState): analytics.Action

        /**
         * at defaults to the moment the operation is built, and its seconds go into the color
         * body.
         */
        data class PutColor(
            val color: Highlight.Color,
            override val postingContext: PostingContext,
            val at: EpochTimestamp = EpochTimestamp.now
        ) : HighlightOperation(KIND) {
            override fun analyticsEvent(formId: String?, state: AppState): Action.MetadataAction {
                val metadata: MutableMap<String, Any?> =
                    mutableMapOf("color" to color.highlightColorAnalyticsName())
                // Form metadata is added only when the form is in state; later putAll calls
                // replace equal keys, so posting-context entries win over form and color entries.
                state.forms.objects[formId]?.apply { metadata.putAll(formMetadata(this)) }
                metadata.putAll(postingContextMetadata(postingContext, state))
                return Action.MetadataAction("Add Color Highlight", metadata)
            }

            override fun buildColorBody(): ColorBody {
                // The body carries the color name, the timestamp in seconds and the posting
                // context's acl.
                return ColorBody(color.colorName, at.seconds, postingContext.acl)
            }

            companion object {
                const val KIND = "put"
            }
        }

        data class RemoveColor(
            override val postingContext: PostingContext,
            val at: EpochTimestamp = EpochTimestamp.now
        ) : HighlightOperation(KIND) {
            override fun analyticsEvent(formId: String?, state: AppState): Action.MetadataAction {
                val metadata = mutableMapOf<String, Any?>()
                state.forms.objects[formId]?.apply { metadata.putAll(formMetadata(this)) }
                metadata.putAll(postingContextMetadata(postingContext, state))
                return Action.MetadataAction("Remove Color Highlight", metadata)
            }

            override fun buildColorBody(): ColorBody {
                // Removal sends the same body shape with a null color name.
                return ColorBody(null, at.seconds, postingContext.acl)
            }

            companion object {
                const val KIND = "remove"
            }
        }
    }

    /**
     * Loads every user highlight on a quote and then the distinct users who made them, e.g.
     * highlights by u1, u1, u2 fetch u1 and u2.
     */
    class FetchHighlightsForQuote(val quoteId: String, val readingContext: ReadingContext?) :
        DragonstoneRequest<List<UserHighlight>>() {
        override fun onSuccess(result: List<UserHighlight>, headers: Headers) {
            dispatch(UpdateHighlightsForQuote(quoteId, result, readingContext))
            dispatch(UserRequests.BatchFetch(result.map { it.userId }.distinct()))
        }

        override fun buildRequestCall(client: ApiService): Call<List<UserHighlight>> {
            return client.getQuoteHighlights(
                quoteId,
                (readingContext ?: ReadingContext.DEFAULT).headerValue
            )
        }
    }

    /**
     * Gets highlight counts with HEAD sub-requests, so only headers come back, the body type is
     * Void and counts come solely from headers.
     */
    class BatchFetchHighlightCounts(private val quoteIds: List<String>, private val readingContext: ReadingContext?) : DragonstoneRequest<List<BatchResponseItem<Void>>>() {
        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            // Batch responses come back in request order; quotes without a count header are left out
            val countByQuoteId = quoteIds.mapIndexed { i, quoteId -> quoteId to result.getOrNull(i)?.headers?.countHeaderValue() }
                .toMap()
                .filterValues { it != null }
                .mapValues { it.value!! }

            dispatch(UpdateHighlightCounts(countByQuoteId, readingContext))
        }

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<Void>>> {
            val batches = quoteIds.map { Batch("HEAD", "/quotes/$it/highlights") }
            val batchBody = RequestBody.create("application/json".toMediaTypeOrNull(), Gson().toJson(batches))
            // A null readingContext sends a null header value.
            return client.batch(batchBody, readingContext?.headerValue)
        }
    }

    /**
     * Writes a highlight change for a known quote id; FetchByRefHighlightUpdateRequest queues it
     * offline, and it is reported to analytics.
     */
    class PutQuoteHighlight(
        val quoteId: String,
        val formId: String?,
        val operation: HighlightOperation,
        private val sessionId: String?
    ) : DragonstoneRequest<RawResponse>(),
        ReportedAction {
        override fun onSuccess(result: RawResponse, headers: Headers) {
            // After the base success handling, the count and the highlight list for the quote are
            // both refetched under the posting context's reading context.
            super.onSuccess(result, headers)
            dispatch(BatchFetchHighlightCounts(listOf(quoteId), operation.postingContext.asReadingContext))
            dispatch(FetchHighlightsForQuote(quoteId, operation.postingContext.asReadingContext))
        }

        override fun buildRequestCall(client: ApiService): Call<RawResponse> {
            return client.updateQuoteHighlight(
                quoteId,
                sessionId,
                operation.buildColorBody(),
                operation.postingContext.headerValue
            )
        }

        /**
         * Analytics come from the operation, with formId used to add form metadata.
         */
        override fun analyticsEvent(state: AppState): Action {
            return operation.analyticsEvent(formId, state)
        }

        data class Params(
            val quoteId: String,
            val formId: String?,
            val operation: HighlightOperation,
            val sessionId: String?,
            override val localId: String = generateLocalId()
        ) : ActionParams {
            override val type: ActionParams.Type = ActionParams.Type.PUT_QUOTE_HIGHLIGHT_BY_ID

            override fun cancels(other: ActionParams): Boolean {
                // A pending write matches another only when quote id and formId both match; the
                // operation is ignored, so a put and a remove on one quote match.
                return other is Params && other.quoteId == quoteId && other.formId == formId
            }

            override fun buildAsyncAction(): AsyncAction<*> {
                return PutQuoteHighlight(quoteId, formId, operation, sessionId)
            }
        }
    }

    /**
     * Records a share of a quote, sending the platform as the fixed string android.
     */
    class PostShare(val id: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun buildRequestCall(client: ApiService): Call<RawResponse> {
            return client.shareQuote(id, "android")
        }

        override fun analyticsEvent(state: AppState): Action.MetadataAction {
            return Action.MetadataAction("Share Quote")
        }
    }

    /**
     * Loads the background list and stores it in state as received.
     */
    class FetchBackgrounds : DragonstoneRequest<List<String>>() {
        override fun onSuccess(result: List<String>, headers: Headers) {
            dispatch(SetBackgrounds(result))
        }

        override fun buildRequestCall(client: ApiService): Call<List<String>> {
            return client.getBackgrounds()
        }
    }
}
