/*
 * Builds paged sources over the recent search queries held in the search state. The source has no
 * key and does no fetching. It returns the stored list as it is, with a count equal to the list's
 * length.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

/**
 * A {@link PagedDataSource} factory for recent queries.
 */
class RecentQueriesSourceFactory(private val lifecycleOwner: LifecycleOwner)
    : PagedSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): RecentQueriesSource {
        return RecentQueriesSource(lifecycleOwner, localOnly)
    }

    /**
     * Only the lifecycle owner and the localOnly flag are needed, and both go straight to the base
     * class.
     */
    class RecentQueriesSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean)
        : PagedDataSource<String>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<String> {
            // The list is read without a null check and a count is always built; with 3 recent
            // queries, the page holds those 3 and RelativeCount.eq(3).
            return PagedDataSource.Page(
                    state.search.recentQueries,
                    RelativeCount.eq(state.search.recentQueries.size))
        }

        // Recent queries are kept locally, so there is nothing to fetch.
        override fun fetchPage(offset: Int, limit: Int) {}

    }

}
