/*
 * Shows a single reply to a read aloud as a user-content list cell. Model builds Props from app
 * state by looking up the reply, its author and any report notification about it. populateMenu
 * shows the edit, delete and report items according to the reply's permissions. onMenuItemClick
 * passes the chosen item to callbacks held in Data. The owner sets onEdit and onDelete, while
 * onReport always opens the report dialog through the store found in the companion.
 * fetchTranscript sends a fetch request for the reply.
 */
package com.garvira.android.features.readaloud

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.BaseUserContentCell
import com.garvira.android.components.UserItem
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Notification
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserName
import com.garvira.android.models.UserReport
import org.rekotlin.StoreType
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class ReadAloudReplyCell {

    class Model(
            owner: LifecycleOwner,
            override val data: Data
    ) : BaseUserContentCell<Props>(owner) {

        init {
            // Data's toString covers only readAloudReplyId, because the callbacks are declared in
            // the class body, so the callbacks do not change the id.
            id("ReadAloudReplyCell", data.toString())
        }

        override fun mapStateToProps(state: AppState): Props {
            val reply = state.readAlouds.repliesById[data.readAloudReplyId]
            val user = reply?.userId?.let {
                state.users.objects[it]
            }

            // Searches the signed-in user's notifications for the first report that matches both
            // this reply's read aloud and this reply id.
            val report = state.notifications.notifications[state.auth.id]?.firstOrNull {
                it.type == Notification.Kind.Report &&
                        it.readAloudId == reply?.readAloudId
                        && it.reported?.id == data.readAloudReplyId
            }?.let {
                UserReport(
                        author = state.users.objects[it.reporter],
                        navigationId = it.readAloudId,
                        contentId = it.reported?.id,
                        created = it.created)
            }

            // The author fields stay null when either the reply or its author is missing from
            // state.
            return Props(reply, user?.accountType, user?.name,
                    user?.image, report)
        }

        override suspend fun fetchTranscript(props: Props) {

            // Without a loaded reply there are no ids to request, so nothing is sent.
            val reply = props.readAloudReply ?: return
            store.dispatch(ReadAloudsRequests.FetchReply(reply.readAloudId,
                    reply.readAloudReplyId))

        }

        override fun onMenuItemClick(props: Props, menuItem: MenuItem): Boolean {

            return when (menuItem.itemId) {
                R.id.edit_reply -> {
                    // Throws IllegalStateException if the reply is missing. populateMenu shows
                    // this item only when a reply exists.
                    val reply = checkNotNull(props.readAloudReply)
                    data.onEdit?.invoke(reply)
                    true
                }

                R.id.delete_reply -> {
                    // The delete callback receives no reply, so the owner must already know which
                    // reply it is for.
                    data.onDelete?.invoke()
                    true
                }

                R.id.report_reply -> {
                    val reply = checkNotNull(props.readAloudReply)
                    data.onReport?.invoke(reply)
                    true
                }

                else -> super.onMenuItemClick(props, menuItem)
            }

        }

        override fun populateMenu(props: Props, popupMenu: PopupMenu) {
            popupMenu.inflate(R.menu.read_aloud_reply_menu)
            val menu = popupMenu.menu
            val reply = props.readAloudReply

            val editMenuItem = menu.findItem(R.id.edit_reply)
            // Edit is offered only for text content when the reply grants edit permission. A
            // missing permissions object hides the item.
            editMenuItem?.isVisible = reply != null
                    && reply.content is UserContent.Text
                    && reply.acl?.can?.edit == true

            val deleteMenuItem = menu.findItem(R.id.delete_reply)
            deleteMenuItem?.isVisible = reply != null
                    && reply.acl?.can?.delete == true

            val reportMenuItem = menu.findItem(R.id.report_reply)
            // Report shows when permissions exist, edit is false and the author's account type is
            // not TEACHER. For example, edit=false with a TEACHER author hides the item.
            reportMenuItem?.isVisible = reply != null
                    && reply.acl?.can?.let {
                !it.edit

            } == true && props.userAccountType != AccountType.TEACHER

        }
    }

    /**
     * Only readAloudReplyId takes part in equals, hashCode and toString. The callbacks in the body
     * do not.
     */
    data class Data(
            val readAloudReplyId: String
    ) {
        var onEdit: ((ReadAloudReply) -> Unit)? = null
        var onDelete: (() -> Unit)? = null
        /**
         * Declared as val, so it cannot be replaced. It always sends the report dialog action.
         */
        val onReport: ((ReadAloudReply) -> Unit)? = { reply -> reportReadAloudReply(reply) }
    }

    data class Props(
            val readAloudReply: ReadAloudReply?,
            override val userAccountType: AccountType?,
            override val userName: UserName?,
            override val userAvatarUrl: String?,
            override val userReport: UserReport?
    ) : UserItem {
        override val content: UserContent?
            get() = readAloudReply?.content

        /**
         * The title is the author's user id, not their display name.
         */
        override val title: String?
            get() = readAloudReply?.userId

        override val timestamp: EpochTimestamp?
            get() = readAloudReply?.created

    }

    companion object {
        /**
         * Sends a ShowReportContentDialog action aimed at this reply, identified by both its read
         * aloud id and reply id.
         */
        fun reportReadAloudReply(readAloudReply: ReadAloudReply) {
            // The companion has no component of its own, so the store is looked up through Koin
            object : KoinComponent {
                val store: StoreType<AppState> = get()
            }.store.dispatch(
                    FeedbackAction.ShowReportContentDialog(
                            FeedbackAction.ShowReportContentDialog.Target.ReadAloudReply(
                                    readAloudReply.readAloudId,
                                    readAloudReply.readAloudReplyId)))
        }
    }

}
