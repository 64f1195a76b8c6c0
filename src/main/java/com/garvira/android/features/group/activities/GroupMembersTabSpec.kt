/*
 * Decides which member-management tabs a user gets and what each tab holds. Every tab type maps to
 * a title string and to a fragment built with the host's group id. Admins and the owner of the
 * group get all three tabs, and everyone else gets only Members.
 */
package com.garvira.android.features.group.activities

import androidx.fragment.app.Fragment
import com.garvira.android.R
import com.garvira.android.features.group.activities.GroupMembersFragment.GroupMembersTab
import com.garvira.android.features.group.fragments.TabInvitationsFragment
import com.garvira.android.features.group.fragments.TabMembersFragment
import com.garvira.android.features.group.fragments.TabRequestsFragment
import com.garvira.android.models.Group
import com.garvira.android.ui.base.TabRenderer

class GroupMembersTabSpec(
    private val group: Group?,
    private val currentUserId: String?,
    private val fragment: GroupMembersFragment
) : TabRenderer.TabRendererProps {
    override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): Fragment {
        // The cast throws ClassCastException for a tab type that is not a GroupMembersTab. Because
        // the when covers every enum value, it needs no else branch.
        return when (tabType as GroupMembersTab) {
            GroupMembersTab.REQUEST -> TabRequestsFragment.newInstance(groupId = fragment.groupId)
            GroupMembersTab.INVITATIONS -> TabInvitationsFragment.newInstance(groupId = fragment.groupId)
            GroupMembersTab.MEMBERS -> TabMembersFragment.newInstance(groupId = fragment.groupId)
        }
    }

    override fun getTabTextResId(tabType: TabRenderer.TabType): Int {
        return when (tabType as GroupMembersTab) {
            GroupMembersTab.REQUEST -> R.string.tab_requests
            GroupMembersTab.INVITATIONS -> R.string.tab_invitations
            GroupMembersTab.MEMBERS -> R.string.tab_members
        }
    }

    override val tabTypes: List<TabRenderer.TabType> get() {
        // The list is recomputed on each access. For example, if the current user id is in admins
        // or equals owner, the result is [REQUEST, INVITATIONS, MEMBERS]. A null group makes both
        // checks false, which leaves only [MEMBERS].
        return if (group?.admins?.contains(currentUserId) == true || group?.owner?.equals(currentUserId) == true) {
            GroupMembersTab.values().toList()
        } else {
            listOf(GroupMembersTab.MEMBERS)
        }
    }
}
