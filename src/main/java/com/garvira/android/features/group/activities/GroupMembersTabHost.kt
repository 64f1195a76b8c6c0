/*
 * Adapts GroupMembersFragment to the TabRenderer provider contract. The fragment manager, tab
 * layout and container all come from the host fragment. For each app state it builds a
 * GroupMembersTabSpec from the stored group and the signed-in user id.
 */
package com.garvira.android.features.group.activities

import androidx.fragment.app.FragmentManager
import com.garvira.android.R
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_group_members.*

class GroupMembersTabHost(
    private val fragment: GroupMembersFragment
) : TabRenderer.TabRendererProvider {
    // The child fragment manager ties the tab fragments to the host fragment's lifecycle.
    override val fragmentManager: FragmentManager
        get() = fragment.childFragmentManager

    override val tabLayout: TabLayout
        get() = fragment.tabs

    override val containerId: Int
        get() = R.id.containerId

    // The group lookup can be null when the group is not in readingGroups.
    override fun buildTabRendererProps(state: AppState): TabRenderer.TabRendererProps = GroupMembersTabSpec(
        group = state.groups.readingGroups[fragment.groupId],
        currentUserId = state.auth.id,
        fragment = fragment
    )

    override val defaultTabType: TabRenderer.TabType
        get() = fragment.type
}
