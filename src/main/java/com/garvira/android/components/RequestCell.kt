package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.core.AppHolder
import app.image.ImageUrls
import com.garvira.android.R
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.models.Request
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

/**
 * A pending request: the user who sent it (the inviter, for a group invitation) with buttons to
 * accept it and, for group requests and invitations, to decline it.
 */
class RequestCell(owner: LifecycleOwner, override val data: Request) :
    StoreEpoxyModel<RequestCell.Props>(owner, R.layout.request_cell) {

    data class Props(val currentUserId: String?, val readingGroup: Group?)

    init {
        id("RequestCell", data.token)
    }

    override fun mapStateToProps(state: AppState) =
        Props(state.auth.id, state.groups.readingGroups[data.readingGroupId])

    override fun render(props: Props, oldProps: Props?, view: View) {
        val user = if (data.type == Request.Type.GROUP_INVITATION) data.inviter else data.requester
        view.findViewById<TextView>(R.id.name).text = user?.name?.toString() ?: ""
        val avatar = view.findViewById<CircleImageView>(R.id.avatar)
        AppHolder.settings.cancelRequest(avatar)
        avatar.setImageResource(R.drawable.avatarPlaceholder)
        user?.image?.let {
            AppHolder.settings.load(ImageUrls.withSmallestSide(it, view.resources.getDimensionPixelSize(R.dimen.avatarSize)))
                .into(avatar)
        }
        view.setOnClickListener { user?.id?.let { view.context.openUser(it) } }
        view.findViewById<View>(R.id.acceptButton).setOnClickListener { accept(props) }
        val decline = view.findViewById<View>(R.id.declineButton)
        val groupId = data.readingGroupId
        if (groupId != null && (data.type == Request.Type.GROUP_REQUEST || data.type == Request.Type.GROUP_INVITATION)) {
            decline.visibility = View.VISIBLE
            decline.setOnClickListener { store.dispatch(GroupsRequests.DeclineGroupRequest(data.token, groupId, data.type)) }
        } else {
            decline.visibility = View.GONE
            decline.setOnClickListener(null)
        }
    }

    /**
     * A request whose ids are not known yet is left untouched.
     */
    private fun accept(props: Props) {
        when (data.type) {
            Request.Type.FRIEND_REQUEST -> {
                val userId = props.currentUserId ?: return
                val friendId = data.requester?.id ?: return
                store.dispatch(UserRequests.AcceptFriendRequest(userId, friendId, data.token))
            }
            Request.Type.GROUP_INVITATION -> {
                val userId = props.currentUserId ?: return
                val group = props.readingGroup ?: return
                store.dispatch(GroupsRequests.AcceptGroupInvitation(userId, data.token, group))
            }
            Request.Type.GROUP_REQUEST -> {
                val requester = data.requester ?: return
                val groupId = data.readingGroupId ?: return
                store.dispatch(GroupsRequests.AcceptGroupRequest(requester, data.token, groupId))
            }
            Request.Type.COURSE_REQUEST -> {
                val courseId = data.courseId ?: return
                store.dispatch(CoursesRequests.AcceptCourseRequest(courseId, data.token))
            }
            Request.Type.SCHOOL_JOIN_REQUEST -> {
                val schoolId = data.schoolId ?: return
                store.dispatch(SchoolRequests.AcceptJoinRequest(schoolId, data.token))
            }
            Request.Type.UNKNOWN -> {}
        }
    }

    override fun unbind(view: View) {
        AppHolder.settings.cancelRequest(view.findViewById<CircleImageView>(R.id.avatar))
        view.setOnClickListener(null)
        view.findViewById<View>(R.id.acceptButton).setOnClickListener(null)
        view.findViewById<View>(R.id.declineButton).setOnClickListener(null)
        super.unbind(view)
    }
}
