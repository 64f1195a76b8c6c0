/*
 * Shows one Request as a user row whose accept and decline buttons dispatch the store request for
 * its type. Each type needs its own id from the data: course, school, reading group or requester.
 * When that id is missing, or no one is signed in, nothing is dispatched.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.Request
import com.garvira.android.ui.base.BaseEpoxyModel

/**
 * A pending request: the user who sent it, with buttons that accept or decline it through the
 * request of its type (friend, reading group, course or school).
 */
class RequestCell(
    @Suppress("UNUSED_PARAMETER") owner: LifecycleOwner,
    override val data: Request
) : BaseEpoxyModel(R.layout.cell_user), AppComponent {

    init {
        // Keyed by the request token, so each request is its own row.
        id("RequestCell", data.token)
    }

    override fun bind(view: View) {
        super.bind(view)
        // Requester first, falling back to inviter. When both are null, name and username show
        // nothing and tapping the row does nothing.
        val user = data.requester ?: data.inviter
        view.findViewById<TextView>(R.id.name).text = user?.name?.toString()
        view.findViewById<TextView>(R.id.username).text = user?.username
        view.setOnClickListener { user?.let { view.context.openUser(it.id) } }
        // Both buttons are made visible on every bind, whatever the request type.
        view.findViewById<Button>(R.id.acceptGroupButton).apply {
            visibility = View.VISIBLE
            setOnClickListener { answer(accept = true) }
        }
        view.findViewById<Button>(R.id.declineGroupButton).apply {
            visibility = View.VISIBLE
            setOnClickListener { answer(accept = false) }
        }
    }

    private fun answer(accept: Boolean) {
        // Without a signed-in user id, no request type dispatches anything.
        val me = store.state.auth.id ?: return
        val token = data.token
        val action = when (data.type) {
            Request.Type.COURSE_REQUEST -> data.courseId?.let {
                if (accept) CoursesRequests.AcceptCourseRequest(it, token) else CoursesRequests.DeleteCourseRequest(it, token)
            }
            Request.Type.SCHOOL_JOIN_REQUEST -> data.schoolId?.let {
                if (accept) SchoolRequests.AcceptJoinRequest(it, token) else SchoolRequests.DeleteJoinRequest(it, token)
            }
            Request.Type.GROUP_REQUEST -> data.readingGroupId?.let { groupId ->
                val requester = data.requester
                if (accept && requester != null) GroupsRequests.AcceptGroupRequest(requester, token, groupId)
                else GroupsRequests.DeclineGroupRequest(token, groupId, data.type)
            }
            // Accepting needs the group already in the store, or nothing is dispatched; declining
            // needs only its id. Either action also makes UsersReducer drop this invitation from
            // the user's list by token.
            Request.Type.GROUP_INVITATION -> data.readingGroupId?.let { groupId ->
                val group = store.state.groups.readingGroups[groupId]
                if (accept) group?.let { GroupsRequests.AcceptGroupInvitation(me, token, it) }
                else GroupsRequests.DeleteGroupRequest(me, token, groupId)
            }
            // Friend requests are answered using the requester's id, so nothing is sent without a
            // requester.
            Request.Type.FRIEND_REQUEST -> data.requester?.id?.let {
                if (accept) UserRequests.AcceptFriendRequest(me, it, token) else UserRequests.DeleteFriendRequest(me, it, token)
            }
            // Requests of unknown type are ignored.
            Request.Type.UNKNOWN -> null
        }
        action?.let { store.dispatch(it) }
    }
}
