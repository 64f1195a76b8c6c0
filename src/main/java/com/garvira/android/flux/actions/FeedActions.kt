/*
 * Declares ReKotlin actions carrying a page of feed items with a total count and offset, a single
 * item, or a feed type and item id to delete.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import org.rekotlin.Action

class FeedActions {
    data class SetFeed(
        val feedType: FeedType,
        val items: List<FeedItem>,
        val totalCount: Int,
        val offset: Int
    ) : Action

    data class SetFeedItem(val item: FeedItem) : Action

    data class DeleteFeedItem(
        val feedType: FeedType,
        val feedItemId: String
    ): Action
}
