package com.garvira.android.components

import androidx.lifecycle.LifecycleOwner
import app.core.AppHolder

/**
 * The payload of a review-creation feed item: the item's review, shown with its book.
 */
class FeedReviewItemCell(owner: LifecycleOwner, feedItemId: String) : ReviewCell(
    owner,
    ReviewData(AppHolder.store.state.feeds.feedItems[feedItemId]?.reviewId, mode = InfoSection.FORM_INFO)
)
