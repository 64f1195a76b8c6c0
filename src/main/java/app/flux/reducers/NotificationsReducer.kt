/*
 * Builds the notifications slice of AppState from each action and returns a new
 * NotificationsState. Notification and unread actions merge a user's list and keep unreadCount and
 * hasUnread in step. A fetched page of pending requests is written into the requests list at its
 * offset. Accept, decline, delete and invitation actions drop the request whose token matches.
 * Setting auth resets the slice, and unmatched actions return the current object.
 */
package app.flux.reducers

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.NotificationsActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.NotificationsState
import com.garvira.android.models.Request
import org.rekotlin.Action

object NotificationsReducer {
/**
 * Receives the full AppState, but every branch reads and copies only state.notifications.
 */
internal fun reduceNotifications(action: Action, state: AppState): NotificationsState {
    // SetUnreadCount derives hasUnread from the count, so 0 gives false and 3 gives true.
    // MarkAsRead clears only hasUnread and leaves unreadCount. A fetched page goes to
    // overwriteWithPadding with its offset and a padding Request of type UNKNOWN, and a null count
    // is stored as 0.
    return when (action) {
        is NotificationsActions.SetUserNotifications -> {
            // Incoming notifications come first, so distinctBy keeps their version of a shared id:
            // new [3, 2] with old [2, 1] gives [3, 2, 1]. The new map holds only this user's
            // entry, and hasUnread is not touched.
            val oldNotifications = state.notifications.notifications[action.userId].orEmpty()
            state.notifications.copy(
                notifications = mapOf(
                    action.userId to (action.notifications + oldNotifications).distinctBy { it.id },
                ),
                unreadCount = action.unreadCount,
            )
        }

        is NotificationsActions.SetUnreadCount -> state.notifications.copy(
            unreadCount = action.unreadCount,
            hasUnread = action.unreadCount > 0,
        )

        is NotificationsRequests.MarkAsRead -> state.notifications.copy(hasUnread = false)

        is NotificationsRequests.FetchRequests.Success -> state.notifications.copy(
            requests = state.notifications.requests.overwriteWithPadding(
                items = action.requests,
                offset = action.offset,
                padding = Request(token = "token", type = Request.Type.UNKNOWN),
            ),
            requestsCount = action.count ?: 0,
        )
        is CoursesRequests.AcceptCourseRequest.Success -> {
            // Course requests are removed only on Success. minus drops one occurrence of the first
            // request with the action's token. With no match, the existing slice is returned
            // unchanged.
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.minus(requestToDelete)
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }
        is CoursesRequests.DeleteCourseRequest.Success -> {
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.minus(requestToDelete)
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }
        is GroupsRequests.AcceptGroupRequest -> {
            // Group and friend branches match the request actions themselves, not a Success
            // subtype. Removing through a mutable copy drops the first equal element, the same
            // result as minus.
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.toMutableList().apply { remove(requestToDelete) }
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }
        is GroupsRequests.DeclineGroupRequest -> {
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.minus(requestToDelete)
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }
        is GroupsRequests.DeleteGroupRequest -> {
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.minus(requestToDelete)
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }
        is UserRequests.AcceptFriendRequest -> {
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.toMutableList().apply { remove(requestToDelete) }
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }
        is UserRequests.DeleteFriendRequest -> {
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.toMutableList().apply { remove(requestToDelete) }
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }
        is GroupsRequests.RemovePendingInvitation -> {
            // A pending invitation is found by token like the others, so a token absent from the
            // list leaves state untouched.
            state.notifications.requests.firstOrNull { it.token == action.token }?.let { requestToDelete ->
                val newRequests = state.notifications.requests.toMutableList().apply { remove(requestToDelete) }
                state.notifications.copy(
                    requests = newRequests,
                )
            } ?: state.notifications
        }

        is AuthActions.SetAuth -> NotificationsState()

        else -> state.notifications
    }
}
}
