package com.garvira.android.flux.states

import com.garvira.android.models.Notification
import com.garvira.android.models.Request
import org.rekotlin.StateType

/**
 * State of notifications and requests.
 *
 * @property notifications Notification lists by key
 * @property requests Requests
 * @property unreadCount Number of unread notifications
 * @property hasUnread Whether there are unread notifications
 * @property requestsCount Number of requests
 */
data class NotificationsState(
    val notifications: Map<String, List<Notification>> = emptyMap(),
    val requests: List<Request> = emptyList(),
    val unreadCount: Int = 0,
    val hasUnread: Boolean = false,
    val requestsCount: Int = 0
) : StateType
