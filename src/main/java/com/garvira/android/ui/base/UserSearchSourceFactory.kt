/*
 * Builds paged sources of user search results for one query, with an optional filter and account
 * type. Results are looked up by query alone, so the filter and account type shape only the fetch
 * action, not the lookup. Two sources with the same query but different filters read the same
 * entry. A blank query is never sent.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.SearchRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.UserSearchResult

/**
 * A {@link PagedDataSource} factory for user search results.
 */
class UserSearchSourceFactory(private val lifecycleOwner: LifecycleOwner,
                              private val query: String,
                              private val filter: String?,
                              private val accountType: AccountType?)
    : PagedSourceFactory<SearchResultItem<UserSearchResult>>() {

    /**
     * The nullable filter and account type are passed through unchanged.
     */
    override fun createDataSource(localOnly: Boolean): UserSearchSource {
        return UserSearchSource(lifecycleOwner, localOnly, query, filter, accountType)
    }

    class UserSearchSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean,
                           private val query: String,
                           private val filter: String?,
                           private val accountType: AccountType?)
        : PagedDataSource<SearchResultItem<UserSearchResult>>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<SearchResultItem<UserSearchResult>> {
            // Only the query selects the entry; with no entry, both items and count are null.
            return PagedDataSource.Page(
                    state.search.users[query]?.items,
                    state.search.users[query]?.totalCount)
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // A blank query, whether empty or only whitespace, dispatches nothing.
            if (query.isBlank()) {
                return
            }
            // Limit comes before offset, followed by the filter and account type, either of which
            // may be null.
            store.dispatch(
                    SearchRequests.Users(query, limit, offset, filter, accountType))
        }

    }

}
