/*
 * Pages through one group's invitations, taking the list and the count from two separate maps in
 * group state keyed by the group id. Each fetchPage call dispatches an invitations fetch for its
 * window.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request

class GroupInvitationsSource(
        private val lifecycleOwner: LifecycleOwner,
        private val groupId: String
) : PagedDataSourceFactory<Request>() {

    override fun createDataSource(localOnly: Boolean): GroupInvitationsPage =
            GroupInvitationsPage(lifecycleOwner, localOnly, groupId)

    class GroupInvitationsPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val groupId: String
    ) : StorePagedDataSource<Request>(owner, localOnly) {

        // The items and the count are looked up independently, so either can be null while the
        // other is set. A count that is present is wrapped by RelativeCount.eq.
        override fun selectData(state: AppState): PageData<Request> = PageData(
                items = state.groups.invitations[groupId],
                totalCount = state.groups.invitationCount[groupId]?.let(RelativeCount.Companion::eq)
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset comes before limit in this request.
            store.dispatch(GroupsRequests.FetchInvitations(groupId, offset, limit))
        }
    }

}
