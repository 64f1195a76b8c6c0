/*
 * Turns feed and comment operations into API calls and turns their responses into store actions
 * and follow-up requests. Each request class builds a Retrofit call from the ApiService in
 * buildRequestCall, then dispatches actions in onSuccess or onFailure. Classes that implement
 * ReportedAction also build an analytics event from the current AppState. Batch classes send many
 * sub-requests in one call by serializing a list of Batch (method, path) entries to JSON. Every
 * path that loads feed items ends in onFeedItemsFetched, which collects the ids each item refers
 * to and dispatches one batch fetch per entity kind.
 */
package com.garvira.android.flux.requests

import analytics.Action as AnalyticsAction
import analytics.feedTypeAnalyticsName
import analytics.feedTypeMetadata
import analytics.privacyAnalyticsName
import app.network.ApiException
import app.network.GarviraApiService as ApiService
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.primaryLanguage
import com.garvira.android.extensions.totalCountValue
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.CommentActions
import com.garvira.android.flux.actions.FeedActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Comment
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RawUserContent
import com.garvira.android.models.UserContent
import com.garvira.android.network.models.ActivityIdBody
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.CommentResponse
import com.garvira.android.network.models.ContentBody
import com.garvira.android.network.models.CreatedTextBody
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.TextBody
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import com.garvira.android.R
import retrofit2.Call
import java.util.Locale
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.readingContext
import org.rekotlin.Action

/**
 * Groups the request classes. Post, update, pin and comment requests refresh the store by
 * dispatching further fetch requests rather than editing their results into state directly.
 */
object FeedRequests {

    /**
     * Loads one page of a feed; offset and limit are passed straight through as paging parameters,
     * so the defaults load the first 50 items.
     */
    class GetFeed(val type: FeedType, val offset: Int = 0, val limit: Int = 50) : DragonstoneRequest<List<FeedItem>>() {
        /**
         * The Main feed uses its own endpoint and is only requested when state.auth.id is set;
         * with no signed-in id the let yields null and no call is built. Every other feed type
         * goes to the generic endpoint, addressed by its endpoint and feedId.
         */
        override fun buildRequestCall(client: ApiService): Call<List<FeedItem>>? =
            when (type) {
                FeedType.Main -> state.auth.id?.let {
                    client.getFeed(offset, limit)
                }
                else -> client.getFeedItems(type.endpoint, type.feedId, offset, limit)
            }

        override fun onSuccess(result: List<FeedItem>, headers: Headers) {
            // The total comes from the response headers and falls back to 0 when absent. Example:
            // offset 50, 50 items and a header total of 120 give SetFeed(type, items, 120, 50).
            dispatch(FeedActions.SetFeed(type, result, headers.totalCountValue ?: 0, offset))
            // Comment counts are requested for exactly the ids on this page, then related entities
            // are fanned out.
            dispatch(BatchCommentCount(result.map { it.id }))
            onFeedItemsFetched(result, dispatch)
        }
    }

    /**
     * Reloads one item by id; used after edits so the store holds the server's copy.
     */
    class FetchFeedItem(private val feedItemId:  String) : DragonstoneRequest<FeedItem>(){
        override fun buildRequestCall(client: ApiService): Call<FeedItem> {
            return client.getFeedItem(feedItemId)
        }

        override fun onSuccess(result: FeedItem, headers: Headers) {
            dispatch(FeedActions.SetFeedItem(result))
            onFeedItemsFetched(listOf(result), dispatch)
        }

    }

    /**
     * Fetches the same item as FetchFeedItem but reports back when its audio transcript is not
     * ready yet.
     */
    class FetchFeedItemTranscript(private val feedItemId: String, private val transcriptIsStillProcessing: () -> Unit) : DragonstoneRequest<FeedItem>(){
        override fun buildRequestCall(client: ApiService): Call<FeedItem> {
            return client.getFeedItem(feedItemId)
        }

        override fun onSuccess(result: FeedItem, headers: Headers) {
            // Unlike FetchFeedItem, the base onSuccess runs first, before the store update and the
            // callback check.
            super.onSuccess(result, headers)
            dispatch(FeedActions.SetFeedItem(result))
            onFeedItemsFetched(listOf(result), dispatch)

            (result.content as? UserContent.Audio)?.let { audio ->
                if (audio.isProcessing) transcriptIsStillProcessing()
            }
        }
    }

    /**
     * Loads several items in one round trip; the data class makes two requests with equal id lists
     * equal.
     */
    data class BatchFetchFeedItems(private val feedItemIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<FeedItem>>>() {

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<FeedItem>>> {
            // Each id becomes one sub-request; ids ["a","b"] give GET /activities/a and GET
            // /activities/b in a JSON array sent as application/json.
            val batch = feedItemIds.map {
                Batch("GET", "/activities/${it}")
            }
            val body = RequestBody.create("application/json".toMediaType(), Gson().toJson(batch))
            return client.batchFeedItems(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<FeedItem>>, headers: Headers) {
            // Sub-responses with no body are dropped without error, so fewer items can come back
            // than ids were asked for.
            val feedItems = result.mapNotNull { it.body }


            // Items are stored one action at a time, then their referenced entities are fetched
            // once for the whole batch.
            feedItems.forEach {
                dispatch(FeedActions.SetFeedItem(it))
            }

            onFeedItemsFetched(feedItems, dispatch)
        }
    }

    /**
     * Publishes a text post with a privacy setting to the given feed.
     */
    class PostToFeed(private val feedType: FeedType, val text: String, val privacy: PrivacyValue) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * Metadata combines the mention count of the text, privacy and feed details. The event is
         * null when no user is signed in, matching the call being skipped then.
         */
        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction? {
            val metadata: MutableMap<String, Any?> = mutableMapOf(
                "feed_type" to feedType.feedTypeAnalyticsName(),
                "mentions" to AuthorFormatter.countMentions(text),
                "privacy" to privacy.privacyAnalyticsName(),
                "post_type" to "Text"
            )
            metadata.putAll(feedTypeMetadata(feedType, state))

            return if (state.auth.id == null) null else AnalyticsAction.MetadataAction("Post to Feed", metadata)
        }

        override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
            // With no signed-in id it dispatches RequestLogin carrying this request and returns
            // null, so nothing is sent.
            val user = state.auth.id ?: run { dispatch(AuthActions.RequestLogin(this)); return null}
            // The main feed is not a post target: post to the user's own feed instead
            val type = feedType.takeIf { it !is FeedType.Main } ?: FeedType.User(user)
            // The text is wrapped as raw content together with the chosen privacy value.
            val body = ContentBody.build(RawUserContent.Text(text), privacy)
            return client.postFeedContent(type.endpoint, type.feedId, body)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The refresh reloads the first 20 items of the feedType the request was made with, so
            // a Main post reloads Main even though it was posted to the user's feed.
            dispatch(GetFeed(feedType, limit = 20))
            dispatch(FeedbackAction.ShowSnackbar(R.string.feedPostSaved))
        }
    }

    /**
     * Publishes previously uploaded audio, referenced by uploadId, instead of text.
     */
    class PostAudioToFeed(private val feedType: FeedType, val uploadId: String, val privacy: PrivacyValue, val created: EpochTimestamp = EpochTimestamp.now) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction? {
            val metadata: MutableMap<String, Any?> = mutableMapOf(
                "feed_type" to feedType.feedTypeAnalyticsName(),
                "mentions" to 0,
                "privacy" to privacy.privacyAnalyticsName(),
                "post_type" to "Text"
            )
            metadata.putAll(feedTypeMetadata(feedType, state))
            val action = AnalyticsAction.MetadataAction("Post to Feed", metadata)

            return if (state.auth.id == null) null else action
        }

        override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
            val user = state.auth.id ?: run { dispatch(AuthActions.RequestLogin(this)); return null}
            // The main feed is not a post target: post to the user's own feed instead
            val type = feedType.takeIf { it !is FeedType.Main } ?: FeedType.User(user)
            // The audio content is declared as AMR_WB at a 16000 sample rate, with the language
            // taken from the device's default locale.
            val body = ContentBody.build(RawUserContent.Audio(value = uploadId, encoding = "AMR_WB", languageCode = Locale.getDefault().primaryLanguage, sampleRate = 16000), privacy)
            return client.postFeedContent(type.endpoint, type.feedId, body)
        }

        /**
         * A marker action dispatched after the refresh and the snackbar, so observers can react to
         * a finished audio post.
         */
        class Success: Action
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(GetFeed(feedType, limit = 20))
            dispatch(FeedbackAction.ShowSnackbar(R.string.feedPostSaved))
            dispatch(Success())
        }
    }

    /**
     * Replaces the text of an existing post; the call returns no body, so the header-only
     * onSuccess overload is used.
     */
    class UpdateFeedPost(private val feedItemId: String, private val text: String) : DragonstoneRequest<Void>(), ReportedAction {
        /**
         * Unlike the post requests, this event does not depend on a signed-in user.
         */
        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction("Update Feed Item", mapOf("item" to feedItemId))

        override fun buildRequestCall(client: ApiService): Call<Void>? {
            val body = TextBody(RawUserContent.Text(text))
            return client.updateActivity(feedItemId, body)
        }

        override fun onSuccess(headers: Headers) {
            dispatch(FeedbackAction.ShowSnackbar(R.string.feedPostSaved))
            // The item is reloaded so the store shows the updated content from the server.
            dispatch(FetchFeedItem(feedItemId = feedItemId))
        }


    }


    /**
     * feedType is nullable; the server delete happens either way, but the item is only removed
     * from a stored feed when the type is known.
     */
    class DeleteFeedItem(val feedType: FeedType?, val feedItemId: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction("Delete Feed Activity")

        override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
            return client.deleteActivity(feedItemId)
        }


        override fun onSuccess(result: RawResponse, headers: Headers) {
            feedType?.let {
                dispatch(FeedActions.DeleteFeedItem(feedType, feedItemId))
            }
        }
    }

    /**
     * Loads a page of comments for one item; 100 per page by default.
     */
    class FetchCommentsForFeedItem(private val feedItemId: String, val offset: Int = 0, val limit: Int = 100) : DragonstoneRequest<List<Comment>>() {

        override fun buildRequestCall(client: ApiService): Call<List<Comment>> {
            return client.getActivityComments(feedItemId, offset, limit)
        }

        override fun onSuccess(result: List<Comment>, headers: Headers) {
            // The header total is passed on as it is and may be null here, unlike GetFeed, which
            // defaults it to 0.
            dispatch(CommentActions.SetFeedComments(feedItemId, result, offset, headers.totalCountValue))
            // Comment authors are fetched once each; user ids [u1, u2, u1] become [u1, u2].
            dispatch(UserRequests.BatchFetch(result.map { it.userId }.distinct()))
        }
    }

    /**
     * Loads a single comment and stores it.
     */
    class FetchComment(val feedItemId: String, private val commentId: String) : DragonstoneRequest<Comment>() {

        override fun buildRequestCall(client: ApiService): Call<Comment> {
            return client.getComment(feedItemId, commentId)
        }

        override fun onSuccess(result: Comment, headers: Headers) {
            dispatch(CommentActions.SetComment(result))
        }
    }

    /**
     * Like FetchComment, but calls back when an audio comment is still being processed.
     */
    class FetchCommentTranscript(private val feedItemId: String, private val commentId: String, private val transcriptIsStillProcessing: () -> Unit) : DragonstoneRequest<Comment>() {

        override fun buildRequestCall(client: ApiService): Call<Comment> {
            return client.getComment(feedItemId, commentId)
        }

        override fun onSuccess(result: Comment, headers: Headers) {
            super.onSuccess(result, headers)
            dispatch(CommentActions.SetComment(result))
            (result.content as? UserContent.Audio)?.let { audio ->
                if (audio.isProcessing) transcriptIsStillProcessing()
            }
        }
    }

    /**
     * Edits a comment's text; analytics reports it as a comment event with update set to True.
     */
    class UpdateComment(val feedItemId: String, private val commentId: String, val text: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            val metadata: Map<String, Any?> = mapOf(
                "mentions" to AuthorFormatter.countMentions(text),
                "update" to "True",
                "comment_type" to "Text"
            )
            return AnalyticsAction.MetadataAction("Comment Feed Activity", metadata)
        }

        override fun buildRequestCall(client: ApiService): Call<RawResponse> {
            return client.updateCommentText(feedItemId, commentId, TextBody(RawUserContent.Text(text)))
        }

        /**
         * The comment is reloaded on failure as well, so the stored copy matches the server
         * whether or not the edit went through.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FetchComment(feedItemId, commentId))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FetchComment(feedItemId, commentId))
        }
    }

    class DeleteComment(val feedItemId: String, val commentId: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsAction.MetadataAction("Delete Feed Activity Comment")

        override fun buildRequestCall(client: ApiService): Call<RawResponse> {
            return client.deleteActivityComment(feedItemId, commentId)
        }

        /**
         * Nothing is dispatched here, so a deleted comment stays in the store until comments are
         * fetched again.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
        }
    }

    class PostComment(val feedItemId: String, val content: String) : DragonstoneRequest<CommentResponse>(), ReportedAction {
        /**
         * Creation time sent with the comment.
         */
        private var timestamp: EpochTimestamp = EpochTimestamp.now
        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            val metadata: Map<String, Any?> = mapOf(
                "mentions" to AuthorFormatter.countMentions(content),
                "update" to "False",
                "comment_type" to "Text"
            )
            return AnalyticsAction.MetadataAction("Comment Feed Activity", metadata)
        }

        override fun buildRequestCall(client: ApiService): Call<CommentResponse> {
            // The time is taken again each time the call is built, so it reflects when the request
            // is sent, not when the object was created.
            timestamp = EpochTimestamp.now
            return client.createActivityComment(feedItemId, CreatedTextBody(RawUserContent.Text(content), timestamp.seconds))
        }

        /**
         * Reloads the first comment page (offset 0, limit 100), then fetches the new comment by
         * the id the server returned.
         */
        override fun onSuccess(result: CommentResponse, headers: Headers) {
            dispatch(FetchCommentsForFeedItem(feedItemId))
            dispatch(FetchComment(feedItemId, result.id))
        }
    }

    /**
     * Posts an uploaded audio recording as a comment, using the same audio format as
     * PostAudioToFeed.
     */
    class PostAudioComment(val feedItemId: String, val uploadId: String) : DragonstoneRequest<CommentResponse>(), ReportedAction{
        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            val metadata: Map<String, Any?> = mapOf(
                "mentions" to 0,
                "update" to "False",
                "comment_type" to "Audio"
            )
            return AnalyticsAction.MetadataAction("Comment Feed Activity", metadata)
        }

        override fun buildRequestCall(client: ApiService): Call<CommentResponse> {
            val audio = RawUserContent.Audio(value = uploadId, encoding = "AMR_WB", languageCode = Locale.getDefault().primaryLanguage, sampleRate = 16000)
            return client.createActivityComment(feedItemId, CreatedTextBody(audio))
        }

        /**
         * A completion marker dispatched after both refresh requests.
         */
        class Success: Action
        override fun onSuccess(result: CommentResponse, headers: Headers) {
            dispatch(FetchCommentsForFeedItem(feedItemId))
            dispatch(FetchComment(feedItemId, result.id))
            dispatch(Success())
        }
    }

    /**
     * Changes an item's privacy; as a data class it compares by its fields, and Failure holds the
     * whole request.
     */
    data class UpdateFeedItemPrivacy(val feedType: FeedType?, val feedItemId: String, val privacyValue: PrivacyValue, val rollbackPrivacyValue: PrivacyValue? = null) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * Carries the failed request, so a handler has its item id and privacy values, plus either
         * the HTTP status or the raw error.
         */
        data class Failure(val source: UpdateFeedItemPrivacy, val httpStatus: Int? = null, val error: Throwable? = null): Action

        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            val metadata: MutableMap<String, Any?> = mutableMapOf("privacy" to privacyValue.privacyAnalyticsName())
            feedType?.let { metadata.putAll(feedTypeMetadata(it, state)) }
            return AnalyticsAction.MetadataAction("Set Feed Activity Privacy", metadata=metadata)
        }

        override fun buildRequestCall(client: ApiService): Call<RawResponse> {
            return client.updateActivityPrivacy(feedItemId, PrivacyBody.build(privacyValue))
        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            // ApiException failures report only their HTTP code; any other error is passed on as
            // the throwable.
            when (error) {
                is ApiException -> dispatch(Failure(this, httpStatus = error.code()))
                else -> dispatch(Failure(this, error = error))
            }
        }

        /**
         * Success dispatches nothing; only failures are turned into actions.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) { }
    }


    /**
     * Pins an activity to a feed, then reloads that feed's pin.
     */
    class PinItem(private val feedType: FeedType, private val activityId: String, private val feedItemType: FeedItem.FeedItemType): DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            val metadata: MutableMap<String, Any?> = mutableMapOf(
                "feed_item" to activityId,
                "feed_item_type" to feedItemType.analyticsName
            )
            metadata.putAll(feedTypeMetadata(feedType, state))
            return AnalyticsAction.MetadataAction("Pin Feed Item", metadata=metadata)
        }

        override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
            val body = ActivityIdBody(activityId)
            // The body names the activity; the feed is chosen by the feedType's endpoint and
            // feedId.
            return client.updateFeedPin(feedType.endpoint, feedType.feedId, body)

        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            // Shows a failure toast after the base failure handling.
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.pinFailed)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.itemPinned), 0))
            dispatch(FetchPinnedItem(feedType))
        }
    }

    /**
     * The unpin call names only the feed; feedItemId and feedItemType are used only for analytics.
     */
    class UnpinItem(private val feedType: FeedType, private val feedItemId: String, private val feedItemType: FeedItem.FeedItemType): DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsAction.MetadataAction {
            val metadata: MutableMap<String, Any?> = mutableMapOf(
                "feed_item" to feedItemId,
                "feed_item_type" to feedItemType.analyticsName
            )
            metadata.putAll(feedTypeMetadata(feedType, state))
            return AnalyticsAction.MetadataAction("Unpin Feed Item", metadata=metadata)
        }
        override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
            return client.unpinFeedItem(feedType.endpoint, feedType.feedId)

        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.pinFailed)))
        }
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(R.string.itemUnpinned)))
            // The pin is reloaded; the feed should now answer 404, which FetchPinnedItem stores as
            // no pin.
            dispatch(FetchPinnedItem(feedType))
        }
    }

    /**
     * A 404 is kept out of error reporting because it means the feed has no pin.
     */
    @RequestAction.Unreported(httpCodes = [404])
    class FetchPinnedItem(private val feedType: FeedType): DragonstoneRequest<FeedItem>() {

        data class Success(val pinnedFeedItem: FeedItem?, val feedType: FeedType): Action
        override fun buildRequestCall(client: ApiService): Call<FeedItem>? {
            // The Main feed has no pin, so no call is built for it.
            if (feedType == FeedType.Main) {
                return null
            }

            return client.getFeedPin(feedType.endpoint, feedType.feedId)

        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            // No pinned item on this feed
            if (error is ApiException && error.code() == 404) {
                // A 404 is stored as a null pin for this feed type; other errors dispatch nothing
                // here.
                dispatch(Success(null, feedType))
            }

        }
        override fun onSuccess(result: FeedItem, headers: Headers) {
            // The pinned item goes through the same related-entity fetch as feed pages.
            dispatch(Success(result, feedType))
            onFeedItemsFetched(listOf(result), dispatch)
        }
    }

    /**
     * Gets comment totals for many items without loading comment bodies, using HEAD sub-requests.
     */
    class BatchCommentCount(val feedItemIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<Void>>>() {
        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<Void>>> {
            val batch = feedItemIds.map {
                Batch("HEAD", "/activities/$it/comments")
            }
            val body = RequestBody.create("application/json".toMediaType(), Gson().toJson(batch))
            return client.batchVoidItemsPlain(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            // Responses are matched to ids by position, so the list is taken to be in request
            // order. Example: ids [a, b] with header totals 3 and missing give {a: 3, b: 0}.
            dispatch(CommentActions.SetBatchCommentsCount(result.mapIndexed { index, batchResponseItem ->
                Pair(feedItemIds[index], batchResponseItem.headers.totalCountValue ?: 0)
            }.toMap()))
        }
    }

    /**
     * Each pair is (activity id, comment id).
     */
    class BatchFetchComments(private val commentsIds: List<Pair<String, String>>) : DragonstoneRequest<List<BatchResponseItem<Comment>>>() {

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<Comment>>> {
            val batch = commentsIds.map {
                Batch("GET", "/activities/${it.first}/comments/${it.second}")
            }
            val body = RequestBody.create("application/json".toMediaType(), Gson().toJson(batch))
            return client.batchComments(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Comment>>, headers: Headers) {
            // Bodyless sub-responses are skipped; authors of the loaded comments are then fetched
            // once each.
            val comments = result.mapNotNull {
                it.body
            }

            dispatch(CommentActions.SetComments(comments))
            dispatch(UserRequests.BatchFetch(comments.map { it.userId }.distinct()))
        }


    }

}

/**
 * Collects every id the given items refer to and dispatches one batch request per entity kind
 * instead of one request per item.
 */
internal fun onFeedItemsFetched(objects: List<FeedItem>, dispatch: (Action) -> Unit) {
    // Sets remove duplicates when several items refer to the same entity.
    val quotesIdsTodo = mutableSetOf<String>()
    // Quote ids keyed by course id, fetched with a course reading context.
    val courseQuotesIdsTodo = mutableMapOf<String, Set<String>>()
    val schoolQuotesIdsTodo = mutableMapOf<String, Set<String>>()
    val formsIdsTodo = mutableSetOf<String>()
    val userIdsTodo = mutableSetOf<String>()
    val pgroupIdsTodo = mutableSetOf<String>()
    val schoolIdsTodo = mutableSetOf<String>()
    val coursesIdsTodo = mutableSetOf<String>()
    val booksIdsTodo = mutableSetOf<String>()
    val annotationsIdsTodo = mutableSetOf<String>()
    val reviewsIdsTodo = mutableListOf<String>()
    // Read-aloud ids grouped by the item's reading context; the key may be null.
    val readAloudIdsTodo = mutableMapOf<ReadingContext?, Set<String>>()

    objects.forEach { item ->

        item.highlights?.mapNotNull { it.quoteId }?.let { quoteIds ->
            when {
                // A course id takes precedence over a school id, so an item with both puts its
                // quotes only under the course; items with neither go to the context-free set.
                item.courseId != null -> {
                    courseQuotesIdsTodo[item.courseId] =
                        courseQuotesIdsTodo[item.courseId].orEmpty().plus(quoteIds)
                }
                item.schoolId != null -> {
                    schoolQuotesIdsTodo[item.schoolId] =
                        schoolQuotesIdsTodo[item.schoolId].orEmpty().plus(quoteIds)
                }
                else -> {
                    quotesIdsTodo.addAll(quoteIds)
                }
            }
        }

        // Each highlight's annotation id list is merged into one set.
        item.highlights?.mapNotNull { it.annotationsIds }?.forEach {
            annotationsIdsTodo.addAll(it)
        }

        // User ids are gathered from several fields: userId, creator, friendIds and userIds.
        item.userId?.let { userIdsTodo.add(it) }
        item.creator?.let { userIdsTodo.add(it) }
        item.friendIds?.let { userIdsTodo.addAll(it) }
        item.formId?.let { formsIdsTodo.add(it) }
        item.readingGroupId?.let { pgroupIdsTodo.add(it) }
        item.userIds?.let { userIdsTodo.addAll(it) }
        item.courseId?.let { coursesIdsTodo.add(it) }
        item.schoolId?.let { schoolIdsTodo.add(it) }
        item.bookId?.let { booksIdsTodo.add(it) }
        item.reviewId?.let { reviewsIdsTodo.add(it) }

        // Only items with a non-empty read-aloud list are counted; ids are added to their
        // context's group.
        if (item.readAloudIds?.isNotEmpty() == true) {
            val context = item.readingContext
            readAloudIdsTodo[context] =
                readAloudIdsTodo[context].orEmpty().plus(item.readAloudIds)
        }

        // A course named in the item's acl is fetched as well.
        item.acl?.courseId?.let { coursesIdsTodo.add(it) }

        // For posts, targetId names the group, user, school or course posted to, so it is added to
        // the matching set; other item types have no target added.
        when (item.itemType) {
            FeedItem.FeedItemType.POST_READING_GROUP -> {
                item.targetId?.let { pgroupIdsTodo.add(it) }
            }
            FeedItem.FeedItemType.POST_USER -> {
                item.targetId?.let { userIdsTodo.add(it) }
            }
            FeedItem.FeedItemType.POST_SCHOOL -> {
                item.targetId?.let { schoolIdsTodo.add(it) }
            }
            FeedItem.FeedItemType.POST_COURSE -> {
                item.targetId?.let { coursesIdsTodo.add(it) }
            }
            else -> {
            }
        }
    }

    // Every batch is dispatched even when its list is empty.
    dispatch(AnnotationsRequests.BatchFetch(annotationsIdsTodo.toList()))
    // Quotes with no course or school are fetched with a null context.
    dispatch(QuotesRequests.BatchFetchById(quotesIdsTodo.toList(), null))

    // Batch all quotes with a course context
    courseQuotesIdsTodo.forEach { (courseId, quotesIds) ->
        dispatch(QuotesRequests.BatchFetchById(quotesIds.toList(), ReadingContext.Course(courseId)))
    }

    // Batch all quotes with a school context
    schoolQuotesIdsTodo.forEach { (schoolId, quotesIds) ->
        dispatch(QuotesRequests.BatchFetchById(quotesIds.toList(), ReadingContext.School(schoolId)))
    }

    dispatch(FormsRequests.BatchFetch(formsIdsTodo.toList()))
    dispatch(UserRequests.BatchFetch(userIdsTodo.toList()))
    dispatch(GroupsRequests.BatchFetch(pgroupIdsTodo.toList()))
    // Group ids are used twice, once for the groups themselves and once for their member counts.
    dispatch(GroupsRequests.BatchFetchMembersCount(pgroupIdsTodo.toList()))
    dispatch(SchoolRequests.BatchFetch(schoolIdsTodo.toList()))
    dispatch(CoursesRequests.BatchFetch(coursesIdsTodo.toList()))
    dispatch(BooksRequests.BatchFetch(booksIdsTodo.toList()))
    dispatch(BooksRequests.BatchFetchReviews(reviewsIdsTodo.toList()))

    // Batch fetch all read alouds matching a certain context
    readAloudIdsTodo.forEach { (context, readAloudIds) ->
        dispatch(ReadAloudsRequests.BatchFetchByIds(readAloudIds.toList(), context))
    }
}
