package com.garvira.android.components

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import com.garvira.android.R.layout

/**
 * Groups a feed item's header, payload and footer into one Epoxy model, laid out by
 * feed_item_cell.
 */
class FeedItemCellModel constructor(
    owner: LifecycleOwner,
    feedType: FeedType,
    feedItemId: String,
    feedItem: FeedItem?
) : EpoxyModelGroup(layout.feed_item_cell, create(owner, feedType, feedItemId, feedItem)) {

    init {
        // The id is keyed on the feed item id, so diffing tracks each item even while feedItem is
        // still null.
        id("FeedItemCell", feedItemId)
    }

    // Its FeedItemCell child lays out feed_item_cell too: 0 lets Epoxy give the group a view type of
    // its own, so a recycled child row is never bound as a group row.
    override fun getViewType(): Int = 0

}
