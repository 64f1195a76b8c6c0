/*
 * Lists the ids of users who sent friend requests to one user, taken from that user's entry in the
 * app state. A friend-requests fetch is dispatched when more data is requested.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class FriendRequestsSource(
        private val lifecycleOwner: LifecycleOwner,
        private val userId: String?
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): FriendRequestsPage =
            FriendRequestsPage(lifecycleOwner, localOnly, userId)

    class FriendRequestsPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // Requests without a requester are dropped, so the list can be shorter than the count. For
        // example, 5 requests with one missing requester give 4 ids against a count of 5.
        override fun selectData(state: AppState): PageData<String> = PageData(
                items = state.users.objects[userId]?.friendsRequests?.mapNotNull { it.requester?.id },
                totalCount = state.users.objects[userId]?.friendsRequestsCount?.let { RelativeCount.eq(it.toInt()) }
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // The fetch ignores offset and limit, and a null userId dispatches nothing.
            userId?.let { store.dispatch(UserRequests.FetchFriendsRequests(it)) }
        }
    }

}
