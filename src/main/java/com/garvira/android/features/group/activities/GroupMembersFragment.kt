/*
 * Hosts a group's member-management screen: it reads the group id and starting tab from the
 * fragment arguments, gives the toolbar back navigation and a title once the view exists, and
 * hands tab switching to a GroupMembersTabHost. The host is created lazily on first access to
 * transitionCallback and is kept for the fragment's lifetime.
 */
package com.garvira.android.features.group.activities

import android.os.Bundle
import android.view.View
import com.garvira.android.R
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.getInitialGroupMembersTab
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.TabRenderer
import kotlinx.android.synthetic.main.fragment_group_members.*

class GroupMembersFragment : BaseFragment(R.layout.fragment_group_members) {
    // checkNotNull throws IllegalStateException when the arguments are missing or hold no group
    // id, so the fragment must be created with a group id in its arguments.
    internal val groupId: String
        get() = checkNotNull(arguments?.getGroupId())

    // Falls back to MEMBERS when the arguments name no starting tab.
    internal val type: GroupMembersTab
        get() = arguments?.getInitialGroupMembersTab() ?: GroupMembersTab.MEMBERS

    override val transitionCallback: TabRenderer.TabRendererProvider by lazy { GroupMembersTabHost(this) }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setToolbarBackNavigation(this)
        toolbar.setTitle(R.string.group_members_title)
    }

    // Declaration order matters, because GroupMembersTabSpec uses values() for the full list, so
    // privileged users see REQUEST, INVITATIONS, MEMBERS in that order.
    enum class GroupMembersTab : TabRenderer.TabType {
        REQUEST,
        INVITATIONS,
        MEMBERS
    }
}
