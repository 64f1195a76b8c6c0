/*
 * Defines author actions: plain actions that carry loaded authors, and DragonstoneRequest
 * subclasses. Each request builds a Retrofit call in buildRequestCall, and its onSuccess
 * dispatches the data actions. FetchForms dispatches its paging result first and then chains a
 * FormsRequests.BatchFetch for the same form ids.
 */
package com.garvira.android.flux.actions

import com.garvira.android.extensions.relativeCount
import com.garvira.android.flux.requests.DragonstoneRequest
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.Author
import com.garvira.android.models.RelativeCount
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.FormResult
import com.google.gson.Gson
import app.network.GarviraApiService as ApiService
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.rekotlin.Action
import retrofit2.Call

/**
 * Only SetAuthor and SetBatch extend this sealed class. The nested request classes extend
 * DragonstoneRequest instead.
 */
sealed class AuthorActions : Action {
    data class SetAuthor(val author: Author) : AuthorActions()

    data class SetBatch(val authors: List<Author>) : AuthorActions()

    class Fetch(val authorId: String) : DragonstoneRequest<Author>() {
        override fun buildRequestCall(client: ApiService) = client.getAuthor(authorId)

        override fun onSuccess(result: Author, headers: Headers) {
            dispatch(SetAuthor(result))
        }
    }

    class BatchFetch(private val authorIds: List<String>): DragonstoneRequest<List<BatchResponseItem<Author>>>() {
        override fun buildRequestCall(client: ApiService) : Call<List<BatchResponseItem<Author>>> {
            // Each id becomes a GET sub-request on its author path. For example, ids a1 and a2
            // give two Batch entries, which are serialized as one JSON array body.
            val batch = authorIds.map { authorId -> Batch("GET", "/authors/$authorId") }
            return client.batchAuthors(RequestBody.create("application/json".toMediaTypeOrNull(), Gson().toJson(batch)))
        }
        override fun onSuccess(result: List<BatchResponseItem<Author>>, headers: Headers) {
            // mapNotNull drops items with a null body, so SetBatch may hold fewer authors than
            // there were ids.
            dispatch(SetBatch(result.mapNotNull { it.body }))
        }
    }

    /**
     * Pages default to 50 forms starting at offset 0. The offset is passed unchanged into Success.
     */
    class FetchForms(
            val authorId: String,
            val limit: Int = 50,
            val offset: Int = 0
    ) : DragonstoneRequest<List<FormResult>>() {
        data class Success(
                val authorId: String,
                val formIds: List<String>,
                val offset: Int,
                val totalCount: RelativeCount?
        ) : Action

        override fun buildRequestCall(client: ApiService) = client.getAuthorForms(authorId, limit, offset)

        override fun onSuccess(result: List<FormResult>, headers: Headers) {
            // totalCount comes from the response headers through the relativeCount extension and
            // may be null.
            dispatch(Success(authorId, result.map { it.form }, offset, headers.relativeCount))
            // This runs after Success, using the same list of form ids that was passed to Success.
            dispatch(FormsRequests.BatchFetch(result.map { it.form }))
        }
    }
}
