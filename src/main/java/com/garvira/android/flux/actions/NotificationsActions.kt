/*
 * Groups the ReKotlin actions that carry a user's notifications and unread count for dispatch to
 * the store.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Notification
import org.rekotlin.Action

class NotificationsActions {

    data class SetUserNotifications(
            val userId: String,
            val notifications: List<Notification>,
            val unreadCount: Int
    ) : Action

    data class SetUnreadCount(val unreadCount: Int) : Action
}
