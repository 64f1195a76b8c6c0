/*
 * Pages through requests to join one group. The list comes from the requests map and the count
 * from requestsCount, both keyed by group id, and each fetchPage call dispatches a join-requests
 * fetch for its window.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request

class GroupJoinRequestsSource(
        private val lifecycleOwner: LifecycleOwner,
        private val groupId: String
) : PagedDataSourceFactory<Request>() {

    override fun createDataSource(localOnly: Boolean): GroupJoinRequestsPage =
            GroupJoinRequestsPage(lifecycleOwner, localOnly, groupId)

    class GroupJoinRequestsPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val groupId: String
    ) : StorePagedDataSource<Request>(owner, localOnly) {

        // The two lookups are independent, so a loaded list can appear without a count, or the
        // reverse. A count that is present becomes RelativeCount.eq of it.
        override fun selectData(state: AppState): PageData<Request> = PageData(
                items = state.groups.requests[groupId],
                totalCount = state.groups.requestsCount[groupId]?.let(RelativeCount.Companion::eq)
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset comes before limit here.
            store.dispatch(GroupsRequests.FetchRequestsToJoin(groupId, offset, limit))
        }
    }

}
