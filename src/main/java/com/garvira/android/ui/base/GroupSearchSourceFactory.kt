/*
 * Builds paged sources of group search results for a single query string. Each source reads the
 * item list and total count stored under that query in the search state. It requests further pages
 * by dispatching a group search action, and it never sends a blank query.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.models.SearchResultItem

/**
 * A {@link PagedDataSource} factory for group search results.
 */
class GroupSearchSourceFactory(private val lifecycleOwner: LifecycleOwner,
                               private val query: String)
    : PagedSourceFactory<SearchResultItem<Group>>() {

    override fun createDataSource(localOnly: Boolean): GroupSearchSource {
        return GroupSearchSource(lifecycleOwner, localOnly, query)
    }

    class GroupSearchSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean,
                            private val query: String)
        : PagedDataSource<SearchResultItem<Group>>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<SearchResultItem<Group>> {
            // Items and count come from the same entry looked up by query; if nothing is stored
            // yet, both are null.
            return PagedDataSource.Page(
                    state.search.groups[query]?.items,
                    state.search.groups[query]?.totalCount)
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // A blank query, such as an empty string or only spaces, dispatches nothing, so
            // selectData keeps returning whatever is stored under it.
            if (query.isBlank()) {
                return
            }
            // Limit comes before offset in this action, so a first page of 20 is Groups(query, 20,
            // 0).
            store.dispatch(SearchRequests.Groups(query, limit, offset))
        }

    }

}
