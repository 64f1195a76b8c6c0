/*
 * Pages the item ids of the feed chosen by feedType.feedId and fetches more ranges with GetFeed.
 * The feed's pinned entry changes both the list and the total that are selected.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.models.RelativeCount

class FeedItemsLoader(lifecycleOwner: LifecycleOwner,
                      localOnly: Boolean,
                      private val feedType: FeedType)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        val pinnedId = state.feeds.pinnedFeedItems[feedType.feedId]
        // The pinned item is left out of both the list and the count
        val items = state.feeds.objects[feedType.feedId]?.filter {
            // When pinnedId is null, this comparison keeps every id.
            it != pinnedId
        }
        // Example: a stored count of 25 gives a total of 24 when a pinned item exists and 25 when
        // none does. If no count is stored, the total is null.
        val totalCount = (state.feeds.counts[feedType.feedId]
                ?.let { it.toInt() - if (pinnedId != null) 1 else 0 })
                ?.let { RelativeCount.eq(it) }
        return Page(items, totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        store.dispatch(FeedRequests.GetFeed(feedType, offset, count))
    }

}
