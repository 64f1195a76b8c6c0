/*
 * Pages shelf search results stored in search state under the query, and requests more through
 * SearchRequests.Shelves.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.Shelf

class ShelfSearchLoader(lifecycleOwner: LifecycleOwner,
                        localOnly: Boolean,
                        private val query: String?)
    : PagedDataSource<SearchResultItem<Shelf>>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<SearchResultItem<Shelf>> {
        val data = state.search.shelves[query]
        return Page(data?.items, data?.totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        // A null or blank query dispatches nothing, so such a query only shows what state already
        // holds under it. The request takes count before offset.
        if (query.isNullOrBlank()) {
            return
        }

        store.dispatch(SearchRequests.Shelves(query, count, offset))
    }

}
