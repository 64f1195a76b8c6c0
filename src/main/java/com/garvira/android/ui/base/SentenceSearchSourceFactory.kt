/*
 * Builds paged sources of sentence search results in the reader. The source holds no query.
 * selectData reads the single result set in the reader search state, and fetchPage reads the
 * current query from the store on each call. Both therefore follow whatever query the state holds.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.SentenceSearchResult

/**
 * A {@link PagedDataSource} factory for sentence search results in the reader.
 */
class SentenceSearchSourceFactory(private val lifecycleOwner: LifecycleOwner)
    : PagedSourceFactory<SentenceSearchResult>() {

    override fun createDataSource(localOnly: Boolean): SentenceSearchSource {
        return SentenceSearchSource(lifecycleOwner, localOnly)
    }

    class SentenceSearchSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean)
        : PagedDataSource<SentenceSearchResult>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<SentenceSearchResult> {
            // Items and count are read without null checks from the one result set, which has no
            // query key.
            return PagedDataSource.Page(
                    state.reader.search.results.items,
                    state.reader.search.results.totalCount)
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // The query is read fresh on each fetch, and a blank one dispatches nothing.
            val query = store.state.reader.search.query
            if (query.isBlank()) {
                return
            }
            // Only the offset is passed by name and limit is not sent, so the action's own default
            // applies for anything else.
            store.dispatch(ReaderRequests.SearchSentences(query, offset = offset))
        }

    }

}
