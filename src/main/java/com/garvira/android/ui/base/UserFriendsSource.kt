/*
 * Lists one user's friend ids from that user's entry in the app state. A friends fetch is
 * dispatched with the requested offset and limit.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class UserFriendsSource(
        private val lifecycleOwner: LifecycleOwner,
        private val userId: String?
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): UserFriendsPage =
            UserFriendsPage(lifecycleOwner, localOnly, userId)

    class UserFriendsPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // The items are friends copied into a list with toList. The count comes from friendsCount,
        // converted to an Int and wrapped by RelativeCount.eq, not from the list size, so the two
        // need not match.
        override fun selectData(state: AppState): PageData<String> = PageData(
                items = state.users.objects[userId]?.friends?.toList(),
                totalCount = state.users.objects[userId]?.friendsCount?.let { RelativeCount.eq(it.toInt()) }
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Without a user id nothing is fetched.
            userId?.let { store.dispatch(UserRequests.FetchFriends(it, offset, limit)) }
        }
    }

}
