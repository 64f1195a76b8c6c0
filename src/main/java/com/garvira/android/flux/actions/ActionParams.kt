/*
 * Defines the serializable parameters of a deferred request. Each implementation carries a Type
 * tag and a localId, builds its AsyncAction, and may declare that it cancels another pending
 * entry. Gson reads and writes these values through ActionParamsAdapter. The adapter reads the
 * "type" field, and the matching Type constant's parseJson then chooses the concrete class to
 * deserialize.
 */
package com.garvira.android.flux.actions

import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.flux.requests.SegmentationsRequests

import com.google.gson.Gson
import com.google.gson.JsonObject

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(ActionParamsAdapter::class)
interface ActionParams {
    /**
     * ActionParamsAdapter looks up these constants by name with valueOf, so each name must exactly
     * match the "type" text stored in JSON, and renaming a constant stops older JSON from being
     * read.
     */
    enum class Type {
        DELETE_REACTION, DELETE_BOOKMARK, FETCH_QUOTE_ADD_REACTION,
        POST_ANNOTATION, POST_BOOKMARK,
        POST_PING, POST_READER_PING, POST_AUDIO_PING, POST_REACTION,
        PUT_QUOTE_HIGHLIGHT_BY_ID, PUT_QUOTE_HIGHLIGHT_BY_REF, REMOVE_QUOTE_HIGHLIGHT_BY_REF;

        /**
         * A fresh Gson deserializes the whole object into the class chosen for this constant, so
         * the "type" field is read once for dispatch and again by the concrete class if it has a
         * matching field.
         */
        fun parseJson(jsonObject: JsonObject): ActionParams = Gson().fromJson(jsonObject, when (this) {
            DELETE_REACTION -> ReactionsRequests.Params.Delete::class.java
            DELETE_BOOKMARK -> BookmarksRequests.BatchDelete.Params::class.java
            FETCH_QUOTE_ADD_REACTION -> QuotesRequests.FetchByRefAddReactionRequest.Params::class.java
            POST_ANNOTATION -> AnnotationsRequests.Post.Params::class.java
            POST_BOOKMARK -> BookmarksRequests.FetchQuoteAndPost.Params::class.java
            // Both tags decode to the same class: JSON with "type":"POST_PING" yields a
            // PostReaderPing.Params just as POST_READER_PING does.
            POST_PING, POST_READER_PING -> SegmentationsRequests.PostReaderPing.Params::class.java
            POST_AUDIO_PING -> SegmentationsRequests.PostAudioPlayerPing.Params::class.java
            POST_REACTION -> ReactionsRequests.Params.Post::class.java
            PUT_QUOTE_HIGHLIGHT_BY_ID -> QuotesRequests.PutQuoteHighlight.Params::class.java
            PUT_QUOTE_HIGHLIGHT_BY_REF -> QuotesRequests.BaseHighlightUpdateRequest.Params.Put::class.java
            REMOVE_QUOTE_HIGHLIGHT_BY_REF -> QuotesRequests.BaseHighlightUpdateRequest.Params.Remove::class.java
        })
    }

    val type: Type

    val localId: String

    fun buildAsyncAction(): AsyncAction<*>

    /**
     * Returns false unless an implementation overrides it to report that it cancels the given
     * entry.
     */
    fun cancels(other: ActionParams) = false // default not cancellable
}
