/*
 * Pages the ids of a user's custom shelves. They are read from shelves state by userId and
 * requested through FetchShelvesForUser.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState

class UserShelvesLoader(lifecycleOwner: LifecycleOwner,
                        localOnly: Boolean,
                        private val userId: String)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        val data = state.shelves.customUserShelves[userId]
        // Until the user has an entry, the items and the total are both null.
        return Page(data?.items, data?.totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        store.dispatch(ShelvesRequests.FetchShelvesForUser(userId, offset, count))
    }

}
