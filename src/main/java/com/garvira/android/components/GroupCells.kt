/*
 * Renders one group row in an Epoxy list and ties it to the app store through the lifecycle owner.
 * Data configures the cell. GroupCell maps store state to Props for the cell's group id,
 * dispatches a fetch when bound, and renders the name, a subtitle with counts, the avatar and the
 * invitation buttons. clearViews resets every view before each render and on unbind, so a recycled
 * view keeps no stale image, text or listener. A row click opens the group through CellActions
 * unless onClick is replaced.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.base.StoreEpoxyModel
import app.core.AppHolder
import app.image.ImageUrls
import kotlinx.android.synthetic.main.group_cell.view.*
import com.garvira.android.R

class GroupCells {
    data class Data(
        val groupId: String? = null,
        val group: Group? = null,
        val invitationToken: String? = null,
        val showMembersCount: Boolean = false
    ) {
        /**
         * Declared in the body, so it is not part of the data class's equals or toString. Setting
         * it to null leaves the row without a click listener.
         */
        var onClick: ((Context, String) -> Unit)? = CellActions::defaultOnClick
    }

    class GroupCell(owner: LifecycleOwner, override val data: Data)
        : StoreEpoxyModel<GroupCell.Props>(owner, R.layout.group_cell) {
        data class Props(
            val group: Group? = null,
            val membersCount: Int? = null,
            val currentUserId: String? = null
        ) {
            companion object PropsFactory {
                /**
                 * Reads the group and member count keyed by groupId, so an unknown or null id
                 * gives null fields.
                 */
                fun fromState(state: AppState, groupId: String?): Props {
                    return Props(
                        state.groups.readingGroups[groupId],
                        state.groups.membersCount[groupId],
                        state.auth.id
                    )
                }
            }
        }

        init {
            // The id comes from the Data string, which omits onClick, so two cells with equal data
            // but different click handlers share an id.
            id("GroupCell", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            // A fetch is dispatched on every bind when groupId is set. A cell built only from a
            // group object fetches nothing.
            data.groupId?.let {
                store.dispatch(GroupsRequests.Fetch(it))
            }
        }

        override fun unbind(view: View) {
            clearViews(view)
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): Props = Props.fromState(state, data.groupId)

        override fun render(props: Props, previousProps: Props?, view: View) {
            // Resets first so nothing from a previous render survives. For example, the buttons
            // hide again once the invitation is gone.
            clearViews(view)
            // Prefers the explicit groupId, then the supplied group's id. With neither, the row
            // stays blank.
            val groupId = data.groupId ?: data.group?.id ?: return
            // A group passed in Data takes priority over the store's copy.
            val group = data.group ?: props.group ?: return
            val currentUserId = props.currentUserId
            view.setSelectableBackground()
            view.groupName.text = group.name
            // Forms null gives an empty string. With 3 forms and 12 members, the subtitle reads "3
            // books", the separator, then "12 members".
            var text = group.forms?.let { mForms ->
                view.resources
                    .getQuantityString(R.plurals.bookCount, mForms.size, mForms.size)
            }.orEmpty()
            val membersCount = props.membersCount
            if (data.showMembersCount
                && membersCount != null) {
                // The separator goes only between two parts, so a member count shown alone has no
                // leading separator.
                if (!text.isBlank()) {
                    text += view.context.getString(R.string.separator)
                }
                text += view.resources
                    .getQuantityString(R.plurals.memberCount, membersCount, membersCount)
            }
            view.groupSubtitle.text = text
            AppHolder.imageLoader
                .load(ImageUrls.withSmallestSide(group.imageUrlOrDefault,
                    view.resources.getDimensionPixelSize(R.dimen.avatarSize)))
                .placeholder(R.drawable.group_placeholder)
                .into(view.groupAvatar)
            // Accept / delete actions are offered only for an invitation of the signed-in user
            if (data.invitationToken != null
                && currentUserId != null) {
                view.acceptButton.visibility = View.VISIBLE
                view.acceptButton.setOnClickListener {
                    store.dispatch(GroupsRequests.AcceptGroupInvitation(currentUserId, data.invitationToken, group))
                }
                view.deleteButton.visibility = View.VISIBLE
                view.deleteButton.setOnClickListener {
                    store.dispatch(GroupsRequests.DeleteGroupRequest(currentUserId, data.invitationToken, groupId))
                }
                // The arrow is hidden while the accept and delete buttons take its place.
                view.groupArrow.visibility = View.GONE
            }
            if (data.onClick != null) {
                // The handler is read again at click time, so a later change to onClick takes
                // effect.
                view.setOnClickListener { data.onClick?.invoke(view.context, groupId) }
            }
        }

        /**
         * Restores the defaults that render relies on: buttons gone, arrow visible, and no
         * listeners.
         */
        private fun clearViews(view: View) {
            AppHolder.imageLoader.cancelRequest(view.groupAvatar)
            view.groupAvatar.setImageResource(0)
            view.groupName.text = ""
            view.groupSubtitle.text = ""
            view.acceptButton.visibility = View.GONE
            view.acceptButton.setOnClickListener(null)
            view.deleteButton.visibility = View.GONE
            view.deleteButton.setOnClickListener(null)
            view.groupArrow.visibility = View.VISIBLE
            view.setOnClickListener(null)
        }
    }

    /**
     * Data's default onClick refers to this companion's defaultOnClick.
     */
    companion object CellActions {
        fun defaultOnClick(context: Context, groupId: String) {
            context.openGroup(groupId)
        }
    }
}
