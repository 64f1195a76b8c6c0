/*
 * Lists the follower ids of one user from that user's entry in the app state. A followers fetch is
 * dispatched with the requested offset and limit.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class UserFollowersSource(
        private val lifecycleOwner: LifecycleOwner,
        private val userId: String?
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): UserFollowersPage =
            UserFollowersPage(lifecycleOwner, localOnly, userId)

    class UserFollowersPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // Followers are copied into a list with toList, and followersCount is converted with toInt
        // before RelativeCount.eq. A user missing from objects gives null for both fields.
        override fun selectData(state: AppState): PageData<String> = PageData(
                items = state.users.objects[userId]?.followers?.toList(),
                totalCount = state.users.objects[userId]?.followersCount?.let { RelativeCount.eq(it.toInt()) }
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Without a user id nothing is fetched.
            userId?.let { store.dispatch(UserRequests.FetchFollowers(it, offset, limit)) }
        }
    }

}
