/*
 * A store-driven screen for one reading group, identified by the group id in the fragment
 * arguments. onViewCreated adds the group feed once and may forward to the members screen; onStart
 * asks the store for the group, its member count and both leaderboards. render then draws whatever
 * the store holds, while the toolbar items and the join button only dispatch requests, so the
 * screen changes when new props arrive. Image picker results come back through onActivityResult,
 * which offers them to the picker before the default handling.
 */
package com.garvira.android.features.group.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.view.isVisible
import app.core.AppHolder
import app.feed.FeedFragment
import com.garvira.android.R
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.getInitialGroupMembersTab
import com.garvira.android.extensions.initialGroupMembersTab
import com.garvira.android.extensions.openGroupFragment
import com.garvira.android.extensions.openGroupMembers
import com.garvira.android.extensions.putGroupId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.models.Group
import com.garvira.android.ui.ImagePickerHandler
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.StoreFragment
import kotlinx.android.synthetic.main.fragment_group.*

/**
 * The screen of one reading group: its cover, image, name and member count, the join request of a
 * non-member, the editor's changes (name, privacy, cover, image) and the group feed, whose header
 * shows the group's leaderboards.
 */
class GroupFragment : StoreFragment<GroupFragment.Props>(R.layout.fragment_group) {

    // Either value is null while the store has no entry for this group id.
    data class Props(val group: Group?, val membersCount: Int?)

    object Navigator2 {
        fun launch(context: Context, groupId: String) = context.openGroupFragment(groupId)
    }

    // Read on each access; checkNotNull throws IllegalStateException when the arguments lack a
    // group id, so every use below needs that argument.
    private val groupId: String
        get() = checkNotNull(arguments?.getGroupId())

    // lazy delays reading groupId until the picker is first used, by which time the arguments are
    // set.
    private val imagePicker by lazy { ImagePickerHandler(groupId = groupId) }

    override fun mapStateToProps(state: AppState) =
        Props(state.groups.readingGroups[groupId], state.groups.membersCount[groupId])

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setToolbarBackNavigation(this)
        // The child manager keeps the feed across recreation, so the feed is added only while the
        // container is still empty.
        if (childFragmentManager.findFragmentById(R.id.feedContainer) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.feedContainer, FeedFragment.newInstance(FeedType.Group(groupId)))
                .commit()
        }
        // A tab given with the group (an invitation or join request notification) opens the
        // members screen on that tab, once.
        arguments?.getInitialGroupMembersTab()?.let { tab ->
            arguments?.initialGroupMembersTab = null
            // The tab argument was just cleared, so a recreated view will not open the members
            // screen again; posting runs the navigation after view setup, and a null context by
            // then skips it.
            view.post { context?.openGroupMembers(groupId, tab) }
        }
    }

    override fun onStart() {
        super.onStart()
        // These are sent on every start, so returning to the screen refreshes the group, the
        // member count and both leaderboards.
        store.dispatch(GroupsRequests.Fetch(groupId))
        store.dispatch(GroupsRequests.FetchMembersCount(groupId))
        store.dispatch(GroupsRequests.FetchPagesReadLeaderBoard(groupId))
        store.dispatch(GroupsRequests.FetchContributionLeaderBoard(groupId))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The picker reports whether the result was its own; only other results go to the default
        // handling.
        if (!imagePicker.handleImagePickerResult(context, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun render(props: Props, oldProps: Props?) {
        // Nothing is drawn until the group is in the store, even if the member count has already
        // arrived.
        val group = props.group ?: return
        toolbar.title = group.name
        groupName.text = group.name
        // With 3 members this calls getQuantityString(memberCount, 3, 3), the plural form for 3
        // with 3 filled in; a null count sets null text.
        membersCount.text = props.membersCount?.let {
            resources.getQuantityString(R.plurals.memberCount, it, it)
        }
        membersCount.setOnClickListener { it.context.openGroupMembers(group.id) }

        // Images are reloaded only when the URL differs from the previous props, so an unrelated
        // state change does not restart a load; on the first render oldProps is null and both
        // images load.
        if (group.coverUrlOrDefault != oldProps?.group?.coverUrlOrDefault) {
            AppHolder.imageLoader.load(group.coverUrlOrDefault).into(groupCover)
        }
        if (group.imageUrlOrDefault != oldProps?.group?.imageUrlOrDefault) {
            AppHolder.imageLoader.load(group.imageUrlOrDefault).placeholder(R.drawable.group_placeholder).into(groupImage)
        }

        // A missing can block counts as having no edit rights.
        val canEdit = group.can?.edit == true
        with(toolbar.menu) {
            findItem(R.id.rename).isVisible = canEdit
            findItem(R.id.privacy).isVisible = canEdit
            // The title names the action to take, so a public group offers to become private.
            findItem(R.id.privacy).setTitle(if (group.public) R.string.group_make_private else R.string.group_make_public)
            findItem(R.id.change_cover).isVisible = canEdit
            findItem(R.id.change_image).isVisible = canEdit
        }
        // The listener is set again on each render so that it acts on the latest group.
        toolbar.setOnMenuItemClickListener { onMenuItem(it, group) }

        // A non-member who has no invitation may ask to join, or take back the request sent.
        val me = group.me
        val requestToken = me?.request
        // A null me hides the button, and so does membership or a pending invitation.
        joinButton.isVisible = me != null && !me.member && me.invitation == null
        // A request token means a request is outstanding, and the revoke request needs that token.
        joinButton.setText(if (requestToken != null) R.string.cancel_join_request else R.string.request_to_join)
        joinButton.setOnClickListener {
            store.dispatch(
                if (requestToken != null) GroupsRequests.RevokeRequestToJoinReadingGroup(group.id, requestToken)
                else GroupsRequests.SendRequestToJoinReadingGroup(group.id)
            )
        }
    }

    // Returns false for items not handled here, so the toolbar can treat them as unhandled.
    private fun onMenuItem(item: MenuItem, group: Group): Boolean {
        when (item.itemId) {
            R.id.group_books -> startActivity(
                Intent(requireContext(), GroupBooksActivity::class.java).apply { putGroupId(group.id) }
            )
            R.id.rename -> TextInputDialog.TextInputDialogBuilder().apply {
                titleTextResId = R.string.app_group_name
                inputText = group.name
            }.build().apply {
                // A blank or whitespace-only name is dropped without sending any request.
                onSubmit = { name ->
                    if (name.isNotBlank()) store.dispatch(GroupsRequests.UpdateGroup(group.id, "name", name))
                }
            }.show(childFragmentManager, null)
            // The value is the new privacy: a public group is made private.
            R.id.privacy -> store.dispatch(GroupsRequests.UpdateGroup(group.id, "private", group.public))
            // The chosen image comes back through onActivityResult, where this same picker handles
            // it.
            R.id.change_cover -> imagePicker.showImageSourceDialog(
                fragment = this, title = getString(R.string.choose_a_cover_photo),
                type = ImagePickerHandler.ImageSource.GROUP_COVER
            )
            R.id.change_image -> imagePicker.showImageSourceDialog(
                fragment = this, title = getString(R.string.choose_a_profile_picture),
                type = ImagePickerHandler.ImageSource.GROUP_IMAGE
            )
            else -> return false
        }
        return true
    }
}
