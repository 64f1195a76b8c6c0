package com.garvira.android.components

import android.os.Handler
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import org.rekotlin.StoreType

/**
 * Holds what is needed to re-dispatch one comment's transcript request; equal fields make equal
 * fetchers.
 */
internal data class TranscriptFetcher(
    private val feedItemId: String,
    private val commentId: String,
    private val handler: Handler,
    private val store: StoreType<AppState>
) {

    // Requests the transcript again after 10 seconds; a failed request calls back into retry.
    fun retry() {
        handler.postDelayed({
            store.dispatch(FeedRequests.FetchCommentTranscript(feedItemId, commentId, this::retry))
        }, 10000)
    }

}
