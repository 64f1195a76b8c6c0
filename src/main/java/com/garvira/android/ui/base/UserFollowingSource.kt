/*
 * Lists the ids of the users that one user follows, read from that user's entry in the app state.
 * A following fetch is dispatched for each requested window.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class UserFollowingSource(
    private val lifecycleOwner: LifecycleOwner,
    private val userId: String?
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): UserFollowingPage =
        UserFollowingPage(lifecycleOwner, localOnly, userId)

    class UserFollowingPage(
        owner: LifecycleOwner,
        localOnly: Boolean,
        private val userId: String?
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // The following collection is copied into a list, and followingCount goes through toInt
        // into RelativeCount.eq. With no entry for the user, both fields are null.
        override fun selectData(state: AppState): PageData<String> = PageData(
            items = state.users.objects[userId]?.following?.toList(),
            totalCount = state.users.objects[userId]?.followingCount?.let { RelativeCount.eq(it.toInt()) }
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Without a user id nothing is fetched.
            userId?.let { store.dispatch(UserRequests.FetchFollowing(it, offset, limit)) }
        }
    }

}
