/*
 * Pages sentence search results held in search state under the query string. It dispatches a
 * Sentences search, which takes count before offset, to load further ranges.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult

class SentenceSearchLoader(lifecycleOwner: LifecycleOwner,
                           localOnly: Boolean,
                           private val query: String?,
                           private val language: String?)
    : PagedDataSource<SearchResultItem<SentenceSearchResult>>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<SearchResultItem<SentenceSearchResult>> {
        // Results are keyed by query alone, not by language.
        val data = state.search.sentences[query]
        return Page(data?.items, data?.totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        // A null, empty or whitespace-only query sends no request. Past this check, query is
        // smart-cast to a non-null String.
        if (query.isNullOrBlank()) {
            return
        }

        store.dispatch(SearchRequests.Sentences(query, language, count, offset))
    }

}
