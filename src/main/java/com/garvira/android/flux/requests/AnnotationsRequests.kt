/*
 * Defines the network requests for notes and their replies. Each class extends DragonstoneRequest:
 * buildRequestCall turns the client into a Retrofit Call, or null when no call should be made, and
 * onSuccess dispatches rekotlin actions with the result. After an edit, most classes dispatch a
 * follow-up fetch rather than patching state locally. A text note goes through
 * Post.Params.buildAsyncAction: if only a QuoteRef is known, FetchQuoteAndPost first resolves the
 * quote and then enqueues a copy of the params offline; otherwise Post sends the note directly.
 * Classes marked ReportedAction also build an analytics event from the current AppState.
 */
package com.garvira.android.flux.requests

import analytics.Action.MetadataAction
import analytics.courseMetadata
import analytics.formMetadata
import analytics.postingContextAnalyticsName
import analytics.postingContextMetadata
import analytics.privacyAnalyticsName
import analytics.readingContextMetadata
import app.network.GarviraApiService as DragonstoneClient
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.mentionCount
import com.garvira.android.extensions.primaryLanguage
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.AudioContent
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.RawUserContent
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserContent
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.ContentBody
import com.garvira.android.network.models.CreatedTextBody
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.TextBody
import com.google.gson.Gson
import app.core.AppComponent
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.rekotlin.Action
import com.garvira.android.R
import retrofit2.Call
import java.util.Locale

/**
 * Groups the request classes as nested types so callers name them as AnnotationsRequests.Post,
 * AnnotationsRequests.Fetch and so on.
 */
object AnnotationsRequests {
    /**
     * Posts a text note on a quote. It expects params.quoteId to be set, which buildAsyncAction
     * arranges by routing ref-only params through FetchQuoteAndPost first.
     */
    class Post(val params: Params) : DragonstoneRequest<PostedAnnotation>(), ReportedAction {
        /**
         * Queueable description of a text note. Because it is a data class, FetchQuoteAndPost can
         * copy it with a resolved quoteId while keeping the same localId and created time.
         */
        data class Params(
            val quoteId: String?,
            val quoteRef: QuoteRef?,
            val text: String,
            val postingContext: PostingContext,
            val created: EpochTimestamp = EpochTimestamp.now,
            override val localId: String
        ) : ActionParams, AppComponent {
            /**
             * Convenience constructor that fills localId from generateLocalId(), so each new note
             * gets its own local id. The created default is read when the params are built, not
             * when the request is later sent.
             */
            constructor(
                quoteId: String?,
                quoteRef: QuoteRef?,
                text: String,
                postingContext: PostingContext,
                created: EpochTimestamp = EpochTimestamp.now
            ) : this(quoteId, quoteRef, text, postingContext, created, generateLocalId())

            /**
             * Identifies these params as a note post for whatever code reads ActionParams.type.
             */
            override val type = ActionParams.Type.POST_ANNOTATION

            /**
             * Chooses the request to run for these params, so queued params can be replayed
             * through this method.
             */
            override fun buildAsyncAction(): AsyncAction<*> {
                // Example: quoteId null or "  " with a quoteRef present gives FetchQuoteAndPost. A
                // non-blank quoteId gives Post. When both are null, Post is built and its
                // checkNotNull on quoteId throws IllegalStateException.
                return if (quoteId.isNullOrBlank() && quoteRef != null) {
                    FetchQuoteAndPost(this)
                } else {
                    Post(this)
                }
            }
        }

        /**
         * Returns null, and so builds no call, when no user is signed in; in that case it
         * dispatches a login request that carries this request.
         */
        override fun buildRequestCall(client: DragonstoneClient): Call<PostedAnnotation>? {
            // Throws IllegalStateException when quoteId is null, and smart-casts it to String for
            // the postQuoteAnnotation argument below.
            checkNotNull(params.quoteId)
            val authId = state.auth.id
            return if (authId == null) {
                dispatch(AuthActions.RequestLogin(this))
                null
            } else {
                // The body carries the text, the created time in seconds and the ACL of the
                // posting context. The context's header value is sent alongside it.
                client.postQuoteAnnotation(
                    params.quoteId,
                    ContentBody(
                        RawUserContent.Text(params.text),
                        params.created.seconds,
                        params.postingContext.acl,
                    ),
                    params.postingContext.headerValue
                )
            }
        }

        /**
         * Passes the note's localId with the server result, so the stored note can be tied to the
         * entry created under that id.
         */
        override fun onSuccess(result: PostedAnnotation, headers: Headers) {
            checkNotNull(params.quoteId)
            dispatch(AnnotationsActions.PostAnnotation(params.quoteId, result, params.postingContext, params.localId))
            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.saving_changes)))
        }

        /**
         * Runs the base failure handling first, then shows an error toast.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.error_posting_annotation)))
        }

        /**
         * Returns null when no user is signed in, so anonymous attempts produce no "Add Note"
         * event.
         */
        override fun analyticsEvent(state: AppState): MetadataAction? {
            // A context without a privacy value is reported with an empty string for "privacy".
            val trackedStatus = params.postingContext.privacyValue?.privacyAnalyticsName() ?: ""
            // The map is mutable and typed Any? so that form and context metadata can be merged
            // into it below.
            val trackedParams = mutableMapOf<String, Any?>(
                "context" to params.postingContext.postingContextAnalyticsName(),
                "mentions" to params.text.mentionCount,
                "privacy" to trackedStatus,
                "note_type" to "Text",
                "update" to "False"
            )

            // The quote is looked up in the namespace of the posting context. If the quote, its
            // formId or the form is missing, no form metadata is added.
            val quote = state.quotes.ns(params.postingContext).quotesById[params.quoteId]
            quote?.formId?.let { state.forms.objects[it] }?.let { trackedParams.putAll(it.formMetadata) }
            // This is merged last, so on a duplicate key its values replace both the fixed entries
            // and the form metadata.
            trackedParams.putAll(params.postingContext.postingContextMetadata(state))

            return if (state.auth.id != null) MetadataAction("Add Note", trackedParams) else null
        }
    }

    /**
     * Fetches the Quote for a [QuoteRef], then queues the post for submission
     */
    class FetchQuoteAndPost(val params: Post.Params) : BaseFetchQuoteByRefRequest(requireNotNull(params.quoteRef)) {
        /**
         * Calls the base handling before enqueueing. If the fetched quote has no id, nothing is
         * enqueued and the post is dropped.
         */
        override fun onSuccess(result: Quote, headers: Headers) {
            super.onSuccess(result, headers)
            // The copy now has quoteId set, so when it is replayed its buildAsyncAction yields a
            // Post for any non-blank id instead of fetching again.
            result.id?.let { id ->
                dispatch(OfflineActions.Enqueue(params.copy(quoteId = id)))
            }
        }
    }

    /**
     * Loads one note by id and stores it. Success and follow-up refreshes from other requests go
     * through this class.
     */
    class Fetch(private val annotationId: String) : DragonstoneRequest<Annotation>() {
        override fun buildRequestCall(client: DragonstoneClient): Call<Annotation>? {
            // A blank id builds no call, so no request is sent.
            return if (annotationId.isBlank()) null else client.getAnnotation(annotationId)
        }

        override fun onSuccess(result: Annotation, headers: Headers) {
            dispatch(AnnotationsActions.SetAnnotation(result))
        }
    }

    /**
     * Loads a note and also tells the caller, through a callback, whether its audio transcript is
     * still processing.
     */
    class FetchTranscript(
        private val annotationId: String,
        private val transcriptIsStillProcessing: () -> Unit
    ) : DragonstoneRequest<Annotation>() {
        /**
         * Unlike Fetch, this has no blank-id check, so a call is always built.
         */
        override fun buildRequestCall(client: DragonstoneClient): Call<Annotation> {
            return client.getAnnotation(annotationId)
        }

        /**
         * The note is stored in every case. The callback runs only when the content is Audio with
         * isProcessing true, so text notes and finished transcripts never trigger it.
         */
        override fun onSuccess(result: Annotation, headers: Headers) {
            dispatch(AnnotationsActions.SetAnnotation(result))

            if ((result.content as? UserContent.Audio)?.isProcessing == true) {
                transcriptIsStillProcessing.invoke()
            }
        }
    }

    /**
     * Posts an audio note that refers to an upload already made under uploadId. Like Post, it
     * requires a signed-in user.
     */
    class PostAudio(
        val quoteId: String,
        val postingContext: PostingContext,
        val uploadId: String,
        val created: EpochTimestamp = EpochTimestamp.now
    ) : DragonstoneRequest<PostedAnnotation>(), ReportedAction {
        override fun buildRequestCall(client: DragonstoneClient): Call<PostedAnnotation>? {
            val authId = state.auth.id
            return if (authId == null) {
                dispatch(AuthActions.RequestLogin(this))
                null
            } else {
                // The language is taken from the device's default locale when the call is built,
                // not when the object is created.
                val userLanguage = Locale.getDefault().primaryLanguage

                client.postQuoteAnnotation(
                    quoteId,
                    ContentBody(
                        RawUserContent.Audio(
                            uploadId,
                            "AMR_WB",
                            userLanguage,
                            16000
                        ),
                        created.seconds,
                        postingContext.acl,
                    ),
                    postingContext.headerValue
                )
            }
        }

        /**
         * No localId is passed here, unlike Post. After storing the note and showing the toast, it
         * dispatches Success.
         */
        override fun onSuccess(result: PostedAnnotation, headers: Headers) {
            dispatch(AnnotationsActions.PostAnnotation(quoteId, result, postingContext))
            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.saving_changes)))
            dispatch(Success())
        }

        /**
         * On failure, besides the base handling and the toast, it marks the audio content as
         * UPLOAD_ERROR.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)

            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.error_posting_annotation)))
            dispatch(AudioActions.SetAudioContentState(AudioContent.State.UPLOAD_ERROR))
        }

        /**
         * Like Post's event, it returns null without a signed-in user, but it has no "mentions"
         * entry and merges no posting-context metadata.
         */
        override fun analyticsEvent(state: AppState): MetadataAction? {
            val trackedStatus = postingContext.privacyValue?.privacyAnalyticsName() ?: ""

            val trackedParams = mapOf<String, Any>(
                "context" to postingContext.postingContextAnalyticsName(),
                "privacy" to trackedStatus,
                "note_type" to "Audio",
                "update" to "False"
            )

            val quote = state.quotes.ns(postingContext).quotesById[quoteId]
            val formMetadata = quote?.formId?.let { state.forms.objects[it]?.formMetadata } ?: mapOf()

            // With map plus map, the right side wins, so form metadata replaces any fixed entry
            // that has the same key.
            return if (state.auth.id != null) MetadataAction("Add Note", trackedParams + formMetadata) else null
        }

        /**
         * A marker action with no fields, dispatched last on success.
         */
        class Success : Action
    }

    /**
     * Loads every reply to a note. The posting and audio reply classes below dispatch it to
     * refresh after a post.
     */
    class FetchAnnotationReplies(val annotationId: String) : DragonstoneRequest<List<AnnotationReply>>() {
        override fun buildRequestCall(client: DragonstoneClient): Call<List<AnnotationReply>>? {
            // A blank id builds no call.
            return if (annotationId.isBlank()) null else client.getAnnotationReplies(annotationId)
        }

        /**
         * The list is stored under annotationId, the id that was requested, not an id read from
         * the replies.
         */
        override fun onSuccess(result: List<AnnotationReply>, headers: Headers) {
            dispatch(AnnotationsActions.SetAnnotationReplies(annotationId, result))
        }
    }

    /**
     * Loads a single reply. UpdateReply dispatches it to refresh the edited reply.
     */
    class FetchReply(
        val annotationId: String,
        private val replyId: String
    ) : DragonstoneRequest<AnnotationReply>() {
        override fun buildRequestCall(client: DragonstoneClient): Call<AnnotationReply> {
            return client.getAnnotationReply(annotationId, replyId)
        }

        override fun onSuccess(result: AnnotationReply, headers: Headers) {
            dispatch(AnnotationsActions.SetReply(annotationId, result))
        }
    }

    /**
     * Loads a reply whose audio transcript may not be ready yet.
     */
    class FetchTranscriptReply(
        val annotationId: String,
        private val replyId: String,
        private val transcriptIsStillProcessing: () -> Unit
    ) : DragonstoneRequest<AnnotationReply>() {
        override fun buildRequestCall(client: DragonstoneClient): Call<AnnotationReply> {
            return client.getAnnotationReply(annotationId, replyId)
        }

        /**
         * Unlike FetchTranscript, a reply whose audio is still processing is not stored. Only the
         * callback runs, so the store keeps its previous copy until a finished reply arrives.
         */
        override fun onSuccess(result: AnnotationReply, headers: Headers) {
            if ((result.content as? UserContent.Audio)?.isProcessing == true) {
                transcriptIsStillProcessing.invoke()
            } else {
                dispatch(AnnotationsActions.SetReply(annotationId, result))
            }
        }
    }

    /**
     * Fetches several notes in one batch call.
     */
    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<Annotation>>>() {
        override fun buildRequestCall(client: DragonstoneClient): Call<List<BatchResponseItem<Annotation>>>? {
            // An empty id list builds no call.
            if (ids.isEmpty()) return null

            // Each id becomes one GET sub-request. Example: ["a", "b"] gives two entries with
            // paths "/annotations/a" and "/annotations/b", serialised by Gson as a JSON array.
            val batchRequests = ids.map { id -> Batch("GET", "/annotations/$id") }
            val body = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                Gson().toJson(batchRequests)
            )

            return client.batchAnnotations(body)
        }

        /**
         * Items with a null body are skipped and the rest keep their order. Example: if b's item
         * has no body, SetBatch receives only a's note.
         */
        override fun onSuccess(result: List<BatchResponseItem<Annotation>>, headers: Headers) {
            val annotations = mutableListOf<Annotation>()
            result.forEach { item ->
                item.body?.let { annotations.add(it) }
            }

            dispatch(AnnotationsActions.SetBatch(annotations))
        }
    }

    /**
     * Deletes a note. There is no onSuccess override, so the base class handles the result.
     */
    class DeleteAnnotation(
        val quoteId: String,
        val readingContext: ReadingContext?,
        val annotationId: String,
        val sessionId: String?
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun buildRequestCall(client: DragonstoneClient): Call<RawResponse>? {
            return client.deleteAnnotation(annotationId, sessionId)
        }

        /**
         * Unlike the posting events, this one is produced whether or not a user is signed in.
         */
        override fun analyticsEvent(state: AppState): MetadataAction? {
            val metadata = mutableMapOf<String, Any?>()

            // A null readingContext is still passed to ns for the quote lookup, but
            // reading-context metadata is merged only when the context is non-null.
            val quote = state.quotes.ns(readingContext).quotesById[quoteId]
            quote?.formId?.let { state.forms.objects[it] }?.let { metadata.putAll(it.formMetadata) }
            readingContext?.let { metadata.putAll(it.readingContextMetadata(state)) }

            return MetadataAction("Delete Note", metadata)
        }
    }

    /**
     * Changes a note's privacy on the server.
     */
    class UpdateAnnotationPrivacy(
        val id: String,
        val privacy: PrivacyValue
    ) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: DragonstoneClient): Call<RawResponse>? {
            return client.updateAnnotationPrivacy(id, PrivacyBody.build(privacy))
        }

        /**
         * Refetches the note so the store reflects the privacy the server now holds.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Fetch(id))
        }
    }

    /**
     * Replaces a note's text and then refetches the note.
     */
    class UpdateAnnotationText(
        val id: String,
        val text: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun buildRequestCall(client: DragonstoneClient): Call<RawResponse>? {
            return client.updateAnnotationText(id, TextBody(RawUserContent.Text(text)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Fetch(id))
        }

        override fun onSuccess(headers: Headers) {
            // Replaces the default success handling with nothing; onSuccess(result, headers) dispatches Fetch()
        }

        /**
         * Always returns an event, marked "update" True. It carries no form, context or privacy
         * metadata.
         */
        override fun analyticsEvent(state: AppState): MetadataAction {
            return MetadataAction(
                "Add Note", mapOf(
                    "mentions" to text.mentionCount,
                    "note_type" to "Text",
                    "update" to "True"
                )
            )
        }
    }

    /**
     * Posts a text reply to a note.
     */
    class PostReply(
        val annotationId: String,
        val content: String,
        val sessionId: String?
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun buildRequestCall(client: DragonstoneClient): Call<RawResponse>? {
            return client.postAnnotationReply(
                annotationId,
                sessionId,
                CreatedTextBody(RawUserContent.Text(content))
            )
        }

        /**
         * Reloads the whole reply list rather than inserting the new reply locally.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FetchAnnotationReplies(annotationId))
        }

        override fun analyticsEvent(state: AppState): MetadataAction {
            val trackedParams = mutableMapOf<String, Any?>(
                "mentions" to content.mentionCount,
                "reply_type" to "Text",
                "update" to "False"
            )

            // Course metadata is added only when the note is in state, has an ACL with a courseId,
            // and that course is loaded. Otherwise the event keeps only the three fixed entries.
            state.annotations.annotations[annotationId]?.acl?.courseId?.let { courseId ->
                state.courses.courses[courseId]
            }?.let { trackedParams.putAll(it.courseMetadata()) }

            return MetadataAction("Add Note Reply", trackedParams)
        }
    }

    /**
     * Edits a reply's text, then reloads only that reply.
     */
    class UpdateReply(
        val annotationId: String,
        private val replyId: String,
        val text: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun buildRequestCall(client: DragonstoneClient): Call<RawResponse>? {
            return client.updateAnnotationReply(annotationId, replyId, TextBody(RawUserContent.Text(text)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FetchReply(annotationId, replyId))
        }

        override fun analyticsEvent(state: AppState): MetadataAction {
            val trackedParams = mutableMapOf<String, Any?>(
                "mentions" to text.mentionCount,
                "reply_type" to "Text",
                "update" to "True"
            )

            state.annotations.annotations[annotationId]?.acl?.courseId?.let { courseId ->
                state.courses.courses[courseId]
            }?.let { trackedParams.putAll(it.courseMetadata()) }

            return MetadataAction("Add Note Reply", trackedParams)
        }
    }

    /**
     * Deletes a reply. On success it dispatches Success, which carries both ids.
     */
    class DeleteReply(
        val annotationId: String,
        private val replyId: String,
        private val sessionId: String?
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun buildRequestCall(client: DragonstoneClient): Call<RawResponse>? {
            return client.deleteAnnotationReply(
                annotationId,
                replyId,
                sessionId
            )
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(annotationId, replyId))
        }

        override fun analyticsEvent(state: AppState): MetadataAction {
            return MetadataAction("Delete Note Reply")
        }

        /**
         * As a data class, two Success actions are equal when their annotationId and replyId
         * match.
         */
        data class Success(val annotationId: String, val replyId: String) : Action
    }

    /**
     * Posts an audio reply that refers to an already uploaded file.
     */
    class PostAudioReply(
        val annotationId: String,
        val uploadId: String,
        private val sessionId: String?
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun buildRequestCall(client: DragonstoneClient): Call<RawResponse>? {
            // As in PostAudio, the language comes from the default locale when the call is built.
            val userLanguage = Locale.getDefault().primaryLanguage
            return client.postAnnotationReply(
                annotationId,
                sessionId,
                CreatedTextBody(
                    RawUserContent.Audio(
                        uploadId,
                        "AMR_WB",
                        userLanguage,
                        16000
                    )
                )
            )
        }

        /**
         * Dispatches the reply-list refresh before the Success marker.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FetchAnnotationReplies(annotationId))
            dispatch(Success())
        }

        override fun analyticsEvent(state: AppState): MetadataAction {
            val trackedParams = mutableMapOf<String, Any?>(
                "mentions" to uploadId,
                "reply_type" to "Audio",
                "update" to "False"
            )

            // Adds course metadata under the same conditions as PostReply.
            state.annotations.annotations[annotationId]?.acl?.courseId?.let { courseId ->
                state.courses.courses[courseId]
            }?.let { trackedParams.putAll(it.courseMetadata()) }

            return MetadataAction("Add Note Reply", trackedParams)
        }

        /**
         * A marker action with no fields, dispatched after the refresh.
         */
        class Success : Action
    }
}
