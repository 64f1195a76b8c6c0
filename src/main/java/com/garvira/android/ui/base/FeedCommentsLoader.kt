/*
 * Pages comment ids for a single feed item. The ids and the total count come from two feeds-state
 * maps keyed by feedItemId.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class FeedCommentsLoader(lifecycleOwner: LifecycleOwner,
                         localOnly: Boolean,
                         private val feedItemId: String)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        val items = state.feeds.commentsForFeedItem[feedItemId]
        val count = state.feeds.totalCommentsCountForFeedItem[feedItemId]
        // The total stays null until a count is stored. A stored count is converted with toInt()
        // and wrapped in RelativeCount.eq.
        return Page(items, count?.toInt()?.let { RelativeCount.eq(it) })
    }

    override fun fetchPage(offset: Int, count: Int) {
        store.dispatch(FeedRequests.FetchCommentsForFeedItem(feedItemId, offset, count))
    }

}
