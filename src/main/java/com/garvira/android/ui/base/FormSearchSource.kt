/*
 * Pages through form search results for one query string. The page reads the result list and the
 * total from search state keyed by that query, and dispatches a forms search for each requested
 * window.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.SearchResultItem

class FormSearchSource(
        private val lifecycleOwner: LifecycleOwner,
        private val query: String
) : PagedDataSourceFactory<SearchResultItem<FormSearchResult>>() {

    override fun createDataSource(localOnly: Boolean): FormSearchPage =
            FormSearchPage(lifecycleOwner, localOnly, query)

    class FormSearchPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val query: String
    ) : StorePagedDataSource<SearchResultItem<FormSearchResult>>(owner, localOnly) {

        // Both fields stay null until the state holds an entry for this exact query string.
        override fun selectData(state: AppState): PageData<SearchResultItem<FormSearchResult>> = PageData(
                items = state.search.forms[query]?.items,
                totalCount = state.search.forms[query]?.totalCount
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // A blank or whitespace-only query dispatches nothing, so the list stays empty.
            if (!query.isBlank())
                // Arguments go in limit, offset order here, not offset, limit.
                store.dispatch(SearchRequests.Forms(query, limit, offset))
        }

    }

}
