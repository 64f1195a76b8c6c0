/*
 * Wraps the reaction endpoints of the API service as request objects that each build one Retrofit
 * call and, on success, dispatch follow-up actions or requests. Fetch and BatchFetch read
 * reactions for one or many model ids and dispatch UpdateReactions keyed by model id. BatchFetch
 * packs all of its ids into one JSON batch body. Params.Post and Params.Delete carry a user's
 * reaction change along with a generated localId, and buildAsyncAction turns them into the Post
 * and Delete requests.
 */
package com.garvira.android.flux.requests

import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.PostingContext
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadingContext
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.Model
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.RequestBodyBuilder
import app.network.GarviraApiService as ApiService
import retrofit2.Call
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import com.google.gson.Gson

object ReactionsRequests {

    class Fetch(
        private val model: Model,
        private val modelId: String,
        private val readingContext: ReadingContext?
    ) : DragonstoneRequest<List<Reaction>>() {

        /**
         * A null readingContext falls back to ReadingContext.DEFAULT, so the reading-context
         * header always gets a value.
         */
        override fun buildRequestCall(client: ApiService) =
            client.getReactions(
                model.value,
                modelId,
                (readingContext ?: ReadingContext.DEFAULT).headerValue
            )

        /**
         * The result is keyed by modelId, so a fetch for id "42" dispatches a one-entry map from
         * "42" to the returned list.
         */
        override fun onSuccess(result: List<Reaction>, headers: Headers) {
            dispatch(
                ReactionsActions.UpdateReactions(mapOf(modelId to result))
            )
        }
    }

    class BatchFetch(
        private val model: Model,
        private val modelIds: List<String>,
        private val readingContext: ReadingContext
    ) : DragonstoneRequest<List<BatchResponseItem<List<Reaction>>>>() {

        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<List<Reaction>>>> {
            // One GET sub-request per model id, sent as a single batch call
            val batches = modelIds.map {
                Batch("GET", "/${model.value}/$it/reactions")
            }
            // Gson serializes the list of Batch entries into a JSON array, which is sent with
            // media type application/json.
            val body = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                Gson().toJson(batches)
            )
            return client.batchReactions(body, readingContext.headerValue)
        }

        /**
         * A null body for an item becomes an empty list, so that id's reactions are set to empty
         * rather than skipped. For example, ids [a, b] with a null second body give {a: first
         * list, b: []}.
         */
        override fun onSuccess(result: List<BatchResponseItem<List<Reaction>>>, headers: Headers) {
            // Batch responses come back in the same order as the requested model ids
            val reactionsMap = result
                .mapIndexed { index, response -> modelIds[index] to (response.body ?: emptyList()) }
                .toMap()

            // An empty result gives an empty map, and then no action is dispatched.
            if (reactionsMap.isNotEmpty()) {
                dispatch(
                    ReactionsActions.UpdateReactions(reactionsMap)
                )
            }
        }
    }

    sealed class Params : ActionParams {
        abstract val model: Model
        abstract val modelId: String
        abstract val character: String
        abstract val postingContext: PostingContext?

        data class Post(
            override val model: Model,
            override val modelId: String,
            override val character: String,
            override val postingContext: PostingContext?,
            override val localId: String = generateLocalId()
        ) : Params() {
            override val type = ActionParams.Type.POST_REACTION

            // buildAsyncAction ties these params to the request that carries them out.
            override fun buildAsyncAction() = ReactionsRequests.Post(this)
        }

        data class Delete(
            override val model: Model,
            override val modelId: String,
            override val character: String,
            override val postingContext: PostingContext?,
            val sessionId: String?,
            override val localId: String = generateLocalId()
        ) : Params() {
            override val type = ActionParams.Type.DELETE_REACTION

            override fun buildAsyncAction() = ReactionsRequests.Delete(this)
        }

        /**
         * Only model, modelId and character are compared, so a Post and a Delete of the same
         * reaction cancel each other whatever their postingContext, sessionId or localId. The
         * other side must also be a Params.
         */
        override fun cancels(other: ActionParams) =
            other is Params && model == other.model && modelId == other.modelId && character == other.character
    }

    class Post(val params: Params.Post) : DragonstoneRequest<RawResponse>() {

        override fun buildRequestCall(client: ApiService): Call<RawResponse> {
            val model = params.model
            val modelId = params.modelId
            val character = params.character
            val postingContext = params.postingContext
            val acl = postingContext?.acl

            // The ACL, when present, is sent as the request body
            val body = if (postingContext != null && acl != null) {
                RequestBodyBuilder()
                    .put("highlight_acl", acl)
                    .toJsonObject()
            } else {
                null
            }

            // body is non-null only when postingContext and its acl are both present, so the !!
            // below cannot fail. Otherwise the quick variant is used, which sends the
            // posting-context header only when a context exists.
            return if (body != null) {
                client.postReaction(
                    model.value,
                    modelId,
                    character,
                    body,
                    postingContext!!.headerValue
                )
            } else {
                client.postReactionQuick(
                    model.value,
                    modelId,
                    character,
                    postingContext?.headerValue
                )
            }
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The base success handling runs first. For quotes, the quote is then refetched by id,
            // with the posting context converted to a reading context, or null when there is no
            // posting context.
            super.onSuccess(result, headers)

            if (params.model == Model.QUOTES) {
                dispatch(
                    QuotesRequests.FetchById(
                        params.modelId,
                        params.postingContext?.asReadingContext,
                        null
                    )
                )
            }
        }
    }

    class Delete(val params: Params.Delete) : DragonstoneRequest<RawResponse>() {

        /**
         * sessionId and the posting-context header are passed as they are and may be null.
         */
        override fun buildRequestCall(client: ApiService) =
            client.deleteReaction(
                params.model.value,
                params.modelId,
                params.character,
                params.sessionId,
                params.postingContext?.headerValue
            )
    }
}
