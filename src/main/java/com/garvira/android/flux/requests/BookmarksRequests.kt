/*
 * Builds the network requests for bookmarks: listing a form's bookmarked quotes, listing
 * bookmarked forms, adding one bookmark and deleting several in one batch. Each request builds its
 * API call. On success it dispatches follow-up fetches and, for most requests, a Success action.
 * Adding is a chain: FetchQuoteAndPost resolves a QuoteRef to a Quote, then dispatches Post, whose
 * success refetches that form's bookmarks. The Params classes are ActionParams that give each add
 * or delete a type and a local id, and build the request that carries them out.
 */
package com.garvira.android.flux.requests

import analytics.Action as AnalyticsEvent
import analytics.formMetadata
import app.network.GarviraApiService as ApiService
import com.garvira.android.extensions.relativeTotalCount
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.Bookmark
import com.garvira.android.models.BookmarkedForm
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.rekotlin.Action
import retrofit2.Call

object BookmarksRequests {

    /**
     * Fetch all bookmarked quotes for a form
     */
    class FetchFromForm(
            val formId: String,
            val readingContext: ReadingContext?,
            val offset: Int = 0,
            val limit: Int = 50) : DragonstoneRequest<List<Bookmark>>() {
        override fun buildRequestCall(client: ApiService) =
                client.fetchBookmarksFromForm(formId, limit = limit, offset = offset)

        override fun onSuccess(result: List<Bookmark>, headers: Headers) {
            super.onSuccess(result, headers)
            // Asks for the quote behind each bookmark by id in one batch, passing the reading
            // context on. This is dispatched before this page's Success.
            dispatch(QuotesRequests.BatchFetchById(result.map { it.quoteId }, readingContext))
            // The offset is echoed back so the page can be placed among earlier ones. The total
            // count comes from the response headers and may be null.
            dispatch(FetchFromForm.Success(formId, result, offset, headers.relativeTotalCount()))
        }

        data class Success(
                val formId: String,
                val bookmarks: List<Bookmark>,
                val offset: Int,
                val totalCount: RelativeCount?
        ) : Action
    }

    class FetchBookmarkedForms(
            val offset: Int = 0,
            val limit: Int = 50
    ) : DragonstoneRequest<List<BookmarkedForm>>() {
        override fun buildRequestCall(client: ApiService) =
                client.getBookmarkedForms(offset, limit)

        override fun onSuccess(result: List<BookmarkedForm>, headers: Headers) {
            super.onSuccess(result, headers)
            // Loads the forms named by this page of bookmarked forms, by id, before reporting the
            // page itself.
            dispatch(FormsRequests.BatchFetch(result.map { it.formId }))
            dispatch(FetchBookmarkedForms.Success(result, offset, headers.relativeTotalCount()))
        }

        data class Success(
                val bookmarkedForms: List<BookmarkedForm>,
                val offset: Int,
                val totalCount: RelativeCount?
        ) : Action
    }

    /**
     * Fetch a quote then post its bookmark
     */
    class FetchQuoteAndPost(val params: Params) : BaseFetchQuoteByRefRequest(params.quoteRef) {

        override fun onSuccess(result: Quote, headers: Headers) {
            super.onSuccess(result, headers)
            // Hands the resolved Quote to Post together with the same params, so the local id and
            // created time carry through to Post.Success.
            dispatch(Post(result, params))
        }

        data class Params(
                val quoteRef: QuoteRef,
                val readingContext: ReadingContext?,
                val created: EpochTimestamp = EpochTimestamp.now,
                override val localId: String)
            : ActionParams {
            /**
             * Fills localId with a fresh generateLocalId() value. With `created` omitted, the
             * timestamp is taken when the Params is built, not when the request runs.
             */
            constructor(quoteRef: QuoteRef, readingContext: ReadingContext?, created: EpochTimestamp = EpochTimestamp.now)
                    : this(quoteRef, readingContext, created, generateLocalId())

            override val type = ActionParams.Type.POST_BOOKMARK
            override fun buildAsyncAction() = FetchQuoteAndPost(this)
        }
    }


    /**
     * Post to bookmark a quote
     */
    @RequestAction.Unreported(httpCodes = [409])
    class Post(val quote: Quote, val params: FetchQuoteAndPost.Params) : DragonstoneRequest<Void>(), ReportedAction {
        /**
         * The form is looked up by the quote ref's formId. The metadata is null when that form is
         * not in state.forms.
         */
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction(
                "Set Bookmark", state.forms.objects[params.quoteRef.formId]?.formMetadata())

        /**
         * Yields null instead of a Call when the quote has no id.
         */
        override fun buildRequestCall(client: ApiService) = quote.id?.let {
            client.bookmarkQuote(it)
        }

        override fun onSuccess(headers: Headers) {
            super.onSuccess(headers)

            // Refetches the form's bookmarks from offset 0 with the default limit of 50, so the
            // new bookmark shows up. This is skipped when the quote has no formId.
            quote.formId?.let { dispatch(FetchFromForm(it, params.readingContext)) }
            dispatch(Success(quote, params))
        }

        data class Success(
                val quote: Quote,
                val params: FetchQuoteAndPost.Params
        ) : Action
    }

    /**
     * Deletes the bookmarks of several quotes in one batch request
     */
    class BatchDelete(val params: Params) : DragonstoneRequest<List<BatchResponseItem<Void>>>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MetadataAction(
                "Delete Bookmark", state.forms.objects[params.formId]?.formMetadata())

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<Void>>> {
            // Each quote id becomes one DELETE sub-request. For example, ids ["a","b"] give two
            // entries, for /quotes/a/bookmark and /quotes/b/bookmark. An empty list gives an empty
            // batch.
            val batch = params.map.map { Batch("DELETE", "/quotes/$it/bookmark") }
            // The sub-requests are sent as one JSON array, serialized by Gson, in the body of the
            // batch call.
            val requestBody = RequestBody.create("application/json".toMediaTypeOrNull(),
                    Gson().toJson(batch.toTypedArray()))
            return client.batch(requestBody)
        }

        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            super.onSuccess(result, headers)

            // Only refetches the form's first page of bookmarks, and only when a formId was given.
            // No Success action is dispatched here.
            params.formId?.let { dispatch(FetchFromForm(it, params.readingContext)) }
        }

        data class Params(
                val map: List<String>,
                val formId: String?,
                val readingContext: ReadingContext?,
                override val localId: String)
            : ActionParams {
            /**
             * Supplies a newly generated local id, so each Params built this way gets its own id.
             */
            constructor(map: List<String>, formId: String?, readingContext: ReadingContext?)
                    : this(map, formId, readingContext, generateLocalId())

            override val type = ActionParams.Type.DELETE_BOOKMARK
            override fun buildAsyncAction() = BatchDelete(this)
        }
    }
}
