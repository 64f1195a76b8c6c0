/*
 * Uploads a recorded audio file and, once the upload succeeds, dispatches a follow-up request that
 * attaches the returned upload uuid to an annotation, annotation reply, feed post or feed comment.
 * Which follow-up runs depends on the AudioContent subtype. Read-aloud content gets no follow-up.
 * The two enums turn the content kind and the entry screen into the strings sent with the "Send
 * Audio Content" analytics event. The follow-up can only run after the upload, because it needs
 * the uuid from the upload response.
 */
package com.garvira.android.flux.requests

import analytics.Action
import app.network.GarviraApiService
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.network.models.UploadResponse
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import retrofit2.Call
import java.io.File

object AudioRequests {

    /**
     * Kind of audio being sent, worked out from the AudioContent subtype in analyticsEvent; here
     * only its analytics string is used.
     */
    enum class Type {
        ANNOTATION,
        REPLY,
        POST_TO_FEED,
        COMMENT,
        READ_ALOUD,
        READ_ALOUD_REPLY;

        val analyticsPropertyName: String
            get() {
                return when (this) {
                    ANNOTATION -> "Annotation"
                    REPLY -> "Reply"
                    POST_TO_FEED -> "Post to Feed"
                    COMMENT -> "Comment"
                    READ_ALOUD -> "Read Aloud"
                    READ_ALOUD_REPLY -> "Read Aloud Reply"
                }
            }
    }

    /**
     * Screen the upload began on; UploadAudio holds it as nullable.
     */
    enum class From {
        READER,
        QUOTE_PAGE,
        POST_TO_FEED,
        READ_ALOUD;

        val analyticsPropertyName: String
            get() {
                return when (this) {
                    READER -> "Reader"
                    QUOTE_PAGE -> "Quote Page"
                    POST_TO_FEED -> "Post To Feed"
                    READ_ALOUD -> "Read Aloud Page"
                }
            }
    }

    class UploadAudio(
        private val audioContent: AudioContent,
        val from: From?,
        private val sessionId: String?
    ) : DragonstoneRequest<UploadResponse>(), ReportedAction {

        /**
         * For example, a FeedComment sent from QUOTE_PAGE gives context "Quote Page" and type
         * "Comment".
         */
        override fun analyticsEvent(state: AppState): Action? {
            // When from is null the pair's value is null, and it still goes into the map.
            val context = "context" to from?.analyticsPropertyName

            // An Annotation that already has an annotationId is counted as a REPLY, not an
            // ANNOTATION, which matches the branch taken in onSuccess.
            val type = when (audioContent) {
                is AudioContent.Annotation -> if (audioContent.annotationId != null) { Type.REPLY } else { Type.ANNOTATION }
                is AudioContent.FeedPost -> Type.POST_TO_FEED
                is AudioContent.FeedComment -> Type.COMMENT
                is AudioContent.ReadAloud -> Type.READ_ALOUD
                is AudioContent.ReadAloudReply -> Type.READ_ALOUD_REPLY
            }

            val typeProp = "type" to type.analyticsPropertyName
            return Action.MetadataAction("Send Audio Content", mapOf(context, typeProp))
        }

        /**
         * Sends the file named by audioContent.filename as an audio/mpeg body.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<UploadResponse> {
            val mediaType = "audio/mpeg".toMediaTypeOrNull()
            // checkNotNull throws IllegalStateException before any call is built if the filename
            // is null.
            val requestBody = RequestBody.create(mediaType, File(checkNotNull(audioContent.filename)))
            return client.uploadAudio(requestBody)
        }

        /**
         * Runs after the upload, so result.uuid names the stored audio that each dispatched
         * request links to.
         */
        override fun onSuccess(result: UploadResponse, headers: Headers) {
            super.onSuccess(result, headers)

            when (audioContent) {
                is AudioContent.Annotation -> {
                    // Each of these three lookups returns early without dispatching. An annotation
                    // missing its reading context, a highlight posting context or its quoteId is
                    // uploaded but never posted.
                    val readingContext = audioContent.readingContext ?: return
                    val postingContext = readingContext.asHighlightPostingContext ?: return
                    val quoteId = audioContent.quoteId ?: return
                    val annotationId = audioContent.annotationId

                    // With no annotationId this is a new annotation on the quote. With one, it is
                    // a reply that passes the annotationId and sessionId (which may be null)
                    // instead of the quote and posting context.
                    if (annotationId == null) {
                        dispatch(
                            AnnotationsRequests.PostAudio(
                                quoteId,
                                postingContext,
                                result.uuid
                            )
                        )
                    } else {
                        dispatch(
                            AnnotationsRequests.PostAudioReply(
                                annotationId,
                                result.uuid,
                                sessionId
                            )
                        )
                    }
                }
                is AudioContent.FeedPost -> {
                    // Posts the uploaded audio to the feed of audioContent.feedType, using the
                    // content's privacy value.
                    dispatch(
                        FeedRequests.PostAudioToFeed(
                            audioContent.feedType,
                            result.uuid,
                            audioContent.privacyValue
                        )
                    )
                }
                is AudioContent.FeedComment -> {

                    // Attaches the uploaded audio as a comment on the feed item with
                    // audioContent.feedItemId.
                    dispatch(
                        FeedRequests.PostAudioComment(
                            audioContent.feedItemId,
                            result.uuid
                        )
                    )
                }

                // Nothing is dispatched after a read-aloud upload.
                is AudioContent.ReadAloud -> {

                }

                is AudioContent.ReadAloudReply -> {

                }
            }
        }
    }
}
