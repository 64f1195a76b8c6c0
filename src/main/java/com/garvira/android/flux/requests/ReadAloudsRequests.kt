/*
 * Request actions for read-aloud recordings and their replies, built on DragonstoneRequest and
 * AsyncAction. Each request builds a Retrofit call against the API service. On success it
 * dispatches a Success action, and often follow-up requests that load dependent data. A form
 * listing leads to a batch fetch of the read-alouds, which fetches their start and end quotes and
 * their replies, which in turn fetch the reply authors. Upload runs inside a suspend function: it
 * dispatches quote lookups and the audio upload, awaits them, then posts the read-aloud. Privacy
 * changes and reply posts or edits re-fetch the affected item instead of patching stored state.
 */
package com.garvira.android.flux.requests

import app.network.GarviraApiService as ApiService
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.extensions.relativeCount
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.RawUserContent
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReadAloudRef
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.ReadAloudPostBody
import com.garvira.android.network.models.ReadAloudPostResponse
import com.garvira.android.network.models.ReadAloudReplyPostBody
import com.garvira.android.network.models.ReadAloudReplyPostResponse
import com.garvira.android.network.models.ReadAloudReplyUpdateBody
import retrofit2.Call
import java.util.concurrent.CancellationException
import org.rekotlin.Action
import com.garvira.android.R
import com.google.gson.Gson
import okhttp3.RequestBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/**
 * Holds no state; it only groups the request classes.
 */
object ReadAloudsRequests {

    /**
     * readingContext is not used by this request's own call; it is only passed on to the quote
     * fetch.
     */
    class BatchFetchByIds(
        private val readAloudIds: List<String>,
        private val readingContext: ReadingContext? = null
    ) : DragonstoneRequest<List<BatchResponseItem<ReadAloud>>>() {

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<ReadAloud>>> {
            // Builds the whole batch as one JSON array with one GET entry per id. For example, ids
            // a and b give two entries, with paths /readalouds/a and /readalouds/b.
            val body = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                Gson().toJson(
                    readAloudIds.map {
                        Batch(
                            "GET",
                            "/readalouds/$it"
                        )
                    }
                )
            )
            return client.batchReadAlouds(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<ReadAloud>>, headers: Headers) {
            // Items with a null body are dropped, so Success can hold fewer read-alouds than ids
            // requested. An empty result still dispatches Success with an empty list, plus a quote
            // fetch for no ids.
            val readAlouds = result.mapNotNull { it.body }
            dispatch(Success(readAlouds))
            // Start and end ids are joined and deduplicated. A read-aloud whose start and end
            // quote are the same, or two read-alouds sharing a quote, therefore fetch each quote
            // once.
            dispatch(
                QuotesRequests.BatchFetchById(
                    (readAlouds.map { it.startQuoteId } + readAlouds.map { it.endQuoteId }).distinct(),
                    readingContext
                )
            )
            // Each read-aloud gets its own replies request, using that request's defaults: the
            // first 50, oldest first.
            readAlouds.forEach {
                dispatch(FetchRepliesForReadAloud(it.readAloudId))
            }
        }

        data class Success(
            val readAlouds: List<ReadAloud>
        ) : Action
    }

    /**
     * Fetches one page of read-aloud refs for a form. The defaults give the first 50.
     */
    class FetchForForm(
        private val formId: String,
        private val readingContext: ReadingContext,
        private val sortKey: ReadAloudSortKey,
        private val offset: Int = 0,
        private val limit: Int = 50
    ) : DragonstoneRequest<List<ReadAloudRef>>() {

        override fun buildRequestCall(client: ApiService) = client.getFormReadAlouds(
            formId,
            readingContext.headerValue,
            sortKey.requestKey,
            offset,
            limit
        )

        override fun onSuccess(result: List<ReadAloudRef>, headers: Headers) {
            // Success carries only ids. The full read-alouds arrive later through BatchFetchByIds,
            // so anything reading this list must cope with ids whose objects are not loaded yet.
            val readAloudIds = result.map { it.readAloudId }
            dispatch(
                Success(
                    formId,
                    readingContext,
                    sortKey,
                    offset,
                    readAloudIds,
                    headers.relativeCount
                )
            )
            // readingContext is passed on so the quotes fetched from the batch use the same
            // context as the listing.
            dispatch(
                BatchFetchByIds(
                    readAloudIds,
                    readingContext
                )
            )
        }

        /**
         * offset tells the consumer where this page starts. totalCount comes from the response
         * headers and may be null.
         */
        data class Success(
            val formId: String,
            val readingContext: ReadingContext,
            val sortKey: ReadAloudSortKey,
            val offset: Int = 0,
            val readAloudIds: List<String>,
            val totalCount: RelativeCount?
        ) : Action
    }

    /**
     * Turns recorded audio into a saved read-aloud. It resolves the start and end sentences to
     * quote ids, uploads the audio, then posts a read-aloud that links the two.
     */
    class Upload(
        private val audioContent: AudioContent.ReadAloud,
        private val from: AudioRequests.From
    ) : AsyncAction<Unit>() {
        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            return try {
                // Start and end may be the same sentence; first() and last() then share one fetch.
                val startAndEndQuoteFetchActions = listOf(
                    audioContent.startSentenceId,
                    audioContent.endSentenceId
                ).distinct().map { sentenceId ->
                    QuotesRequests.FetchByRef(
                        QuoteRef(
                            audioContent.formId,
                            audioContent.segmentationId,
                            sentenceId
                        ),
                        audioContent.readingContext
                    )
                }

                // The quote fetches and the audio upload are all dispatched before any of them is
                // awaited.
                startAndEndQuoteFetchActions.forEach { dispatch(it) }

                val uploadAction = AudioRequests.UploadAudio(audioContent, from, audioContent.sessionId)
                dispatch(uploadAction)

                // checkNotNull turns a missing quote id into an IllegalStateException. The catch
                // block below then treats it like any other failure.
                val startQuoteId = checkNotNull(startAndEndQuoteFetchActions.first().awaitCompletion()?.id)
                val endQuoteId = checkNotNull(startAndEndQuoteFetchActions.last().awaitCompletion()?.id)
                // The upload's uuid becomes the uploadId in the post body; a null upload result
                // fails the whole flow here.
                val uploadResponse = checkNotNull(uploadAction.awaitCompletion())
                // The title must be set by this point; a null title throws and ends as an upload
                // failure.
                val postAction = Post(
                    startQuoteId,
                    endQuoteId,
                    audioContent.languageCode,
                    uploadResponse.uuid,
                    audioContent.readingContext,
                    audioContent.sessionId,
                    checkNotNull(audioContent.title),
                    audioContent.created
                )
                dispatch(postAction)

                // The result may be null. Success is still dispatched in that case, but the
                // re-fetch below is skipped.
                val response = postAction.awaitCompletion()

                dispatch(Success())

                // Re-fetches the new read-aloud so the store gets the full object, with its quotes
                // and replies.
                response?.let {
                    dispatch(
                        BatchFetchByIds(
                            listOf(
                                it.readAloudId
                            ), audioContent.readingContext
                        )
                    )
                }
                // The saved snackbar is shown even when the post response was null.
                dispatch(FeedbackAction.ShowSnackbar(R.string.read_aloud_saved))
                Result.success(Unit)
            } catch (e: Throwable) {
                // Transient network errors are not reported, but they still set the error state
                // and return a failure.
                if (!e.isTransientNetworkError) {
                    eventReporter.reportError("read aloud upload failure", e)
                }
                // Cancellation skips the UPLOAD_ERROR state, so a cancelled upload is not shown as
                // failed. It still returns Result.failure.
                if (e !is CancellationException) {
                    dispatch(AudioActions.SetAudioContentState(AudioContent.State.UPLOAD_ERROR))
                }
                Result.failure(e)
            }
        }

        class Success : Action
    }

    /**
     * Creates the read-aloud under startQuoteId, with the end quote id in the body. The ACL and
     * the header value both come from readingContext converted to its highlight posting form. No
     * onSuccess is defined here, and Upload reads the response through awaitCompletion.
     */
    class Post(
        private val startQuoteId: String,
        private val endQuoteId: String,
        private val languageCode: String?,
        private val uploadId: String,
        private val readingContext: ReadingContext,
        private val sessionId: String?,
        private val title: String,
        private val created: EpochTimestamp
    ) : DragonstoneRequest<ReadAloudPostResponse>() {
        override fun buildRequestCall(client: ApiService) = client.createReadAloud(
            startQuoteId, ReadAloudPostBody(
                ReadAloudPostBody.Content(languageCode, uploadId),
                endQuoteId,
                sessionId,
                title,
                created,
                readingContext.asHighlightPostingContext.acl
            ),
            readingContext.asHighlightPostingContext.headerValue
        )
    }

    /**
     * After a privacy change, the read-aloud is fetched again rather than edited in place.
     * readingContext may be null and is only passed on to that fetch.
     */
    class UpdatePrivacy(
        private val readAloudId: String,
        private val privacy: PrivacyValue,
        private val readingContext: ReadingContext?
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: ApiService) =
            client.updateReadAloud(readAloudId, PrivacyBody.build(privacy))

        override fun onSuccess(headers: Headers) {
            dispatch(
                BatchFetchByIds(
                    listOf(readAloudId),
                    readingContext
                )
            )
        }
    }

    /**
     * Replies are always requested oldest first; only offset and limit vary.
     */
    class FetchRepliesForReadAloud(
        private val readAloudId: String,
        private val offset: Int = 0,
        private val limit: Int = 50
    ) : DragonstoneRequest<List<ReadAloudReply>>() {
        override fun buildRequestCall(client: ApiService): Call<List<ReadAloudReply>> =
            client.getReadAloudReplies(
                readAloudId,
                ReadAloudSortKey.CREATED_ASC.requestKey,
                offset,
                limit
            )

        /**
         * offset is echoed in Success so the consumer can place this page.
         */
        override fun onSuccess(result: List<ReadAloudReply>, headers: Headers) {
            dispatch(
                Success(
                    readAloudId,
                    result,
                    offset,
                    headers.relativeCount
                )
            )
            // User ids are deduplicated, so each author is fetched once per page. An empty page
            // sends a batch with no ids.
            dispatch(UserRequests.BatchFetch(result.map { it.userId }.distinct()))
        }

        data class Success(
            val readAloudId: String,
            val readAloudReplies: List<ReadAloudReply>,
            val offset: Int,
            val totalCount: RelativeCount?
        ) : Action
    }

    /**
     * Success carries only the id, so removing the read-aloud from the store is left to whatever
     * handles that action.
     */
    class Delete(
        private val readAloudId: String
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: ApiService): Call<Void> = client.deleteReadAloud(readAloudId)

        override fun onSuccess(headers: Headers) {
            dispatch(Success(readAloudId))
        }

        data class Success(val readAloudId: String) : Action
    }

    /**
     * Fetches a single reply. UpdateReply uses it to refresh an edited reply.
     */
    class FetchReply(
        private val readAloudId: String,
        private val readAloudReplyId: String
    ) : DragonstoneRequest<ReadAloudReply>() {

        override fun buildRequestCall(client: ApiService): Call<ReadAloudReply> {
            return client.getReadAloudReply(readAloudId, readAloudReplyId)
        }

        override fun onSuccess(result: ReadAloudReply, headers: Headers) {
            dispatch(Success(result))
        }

        data class Success(val readAloudReply: ReadAloudReply) : Action
    }

    /**
     * created defaults to EpochTimestamp.now, taken when the request object is constructed, not
     * when it is sent.
     */
    class PostReply(
        private val readAloudId: String,
        private val content: RawUserContent,
        private val created: EpochTimestamp = EpochTimestamp.now
    ) : DragonstoneRequest<ReadAloudReplyPostResponse>() {

        override fun buildRequestCall(client: ApiService): Call<ReadAloudReplyPostResponse> =
            client.postReadAloudReply(readAloudId, ReadAloudReplyPostBody(content, created))

        /**
         * Reloads the first page of replies instead of inserting the posted reply, so the new
         * reply shows up only if it falls within that page.
         */
        override fun onSuccess(result: ReadAloudReplyPostResponse, headers: Headers) {
            dispatch(FetchRepliesForReadAloud(readAloudId))
        }
    }

    /**
     * After an edit, only this reply is fetched again, not the whole reply list.
     */
    class UpdateReply(
        private val readAloudId: String,
        private val readAloudReplyId: String,
        private val content: RawUserContent
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: ApiService): Call<Void> {
            return client.updateReadAloudReply(
                readAloudId,
                readAloudReplyId,
                ReadAloudReplyUpdateBody(content)
            )
        }

        override fun onSuccess(headers: Headers) {
            dispatch(FetchReply(readAloudId, readAloudReplyId))
        }
    }

    class DeleteReply(
        private val readAloudId: String,
        private val readAloudReplyId: String
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: ApiService): Call<Void> {
            return client.deleteReadAloudReply(readAloudId, readAloudReplyId)
        }

        /**
         * Both ids are passed on so the consumer can find the reply under its read-aloud.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Success(readAloudId, readAloudReplyId))
        }

        data class Success(val readAloudId: String, val readAloudReplyId: String) : Action
    }
}
