/*
 * Builds paged sources of reviews stored for one user id. Each source reads the review list and
 * review count for that id from the user state. It dispatches a review fetch for the same user to
 * load more pages.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

/**
 * Produces a [PagedDataSource] just for user reviews.
 */
class ReviewsSourceFactory(private val lifecycleOwner: LifecycleOwner,
                           private val userId: String) : PagedSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): ReviewsSource {
        return ReviewsSource(lifecycleOwner, localOnly, userId)
    }

    class ReviewsSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean,
                        private val userId: String)
        : PagedDataSource<String>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<String> {
            // List and count sit in two separate maps under the same user id. When no count is
            // stored it stays null; a count of 4 becomes RelativeCount.eq(4).
            return PagedDataSource.Page(
                    state.users.reviews[userId],
                    state.users.reviewsCounts[userId]?.let { RelativeCount.eq(it) })
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset comes before limit here, matching the order of this method's parameters.
            store.dispatch(UserRequests.FetchReviews(userId, offset, limit))
        }

    }

}
