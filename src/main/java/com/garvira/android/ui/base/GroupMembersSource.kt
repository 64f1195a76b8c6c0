/*
 * Pages through the member ids of one group, reading the id list from the members map and the
 * count from membersCount. A members fetch is dispatched for each requested window.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class GroupMembersSource(
        private val lifecycleOwner: LifecycleOwner,
        private val groupId: String
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): GroupMembersPage =
            GroupMembersPage(lifecycleOwner, localOnly, groupId)

    class GroupMembersPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val groupId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // Each field is null when its own map has no entry for this group.
        override fun selectData(state: AppState): PageData<String> = PageData(
                items = state.groups.members[groupId],
                totalCount = state.groups.membersCount[groupId]?.let(RelativeCount.Companion::eq)
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset and limit are passed straight through in that order.
            store.dispatch(GroupsRequests.FetchMembers(groupId, offset, limit))
        }
    }

}
