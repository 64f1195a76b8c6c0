/*
 * Builds the notifications list from Props mapped out of the store. Offline state takes precedence
 * and shows only a retry placeholder. Otherwise the build shows one of three things: a loading
 * cell while the user's notifications are absent, one cell per notification, or an
 * account-type-specific empty placeholder. Unread marking depends only on position: the first
 * unreadCount items count as unread.
 */
package com.garvira.android.features.notifications

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder.ButtonData
import com.garvira.android.components.EmptyDataSourcePlaceholder.EmptyPlaceholderModel
import com.garvira.android.components.EmptyDataSourcePlaceholder.Data as PlaceholderData
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.NotificationCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Notification
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class NotificationsEpoxyController(
    owner: LifecycleOwner
) : BaseConnectedEpoxyController<NotificationsEpoxyController.Props>(owner) {

    // Lifecycle

    override fun buildModels() {
        val props = props

        // This 1f spacer is added on every build, including offline, so the list always starts
        // with the same model.
        SpacerModel("__PositionAnchor__", 1f).addTo(this)

        if (props.isOflline) {
            EmptyPlaceholderModel(
                PlaceholderData(
                    titleResId = R.string.offline_title,
                    subtitleResId = R.string.offline_subtitle,
                    imageResId = R.drawable.placeholder_offline,
                    button1 = ButtonData(
                        textResId = R.string.generic_retry_button
                    ).apply {
                        // Retry refetches up to 50 notifications for the current user and does
                        // nothing when there is no user id.
                        listener = {
                            props.userId?.let {
                                store.dispatch(NotificationsRequests.Fetch(it, limit = 50))
                            }
                        }
                    }
                )
            ).addTo(this)
            // Returns early so that no loading, list or empty models follow the offline
            // placeholder.
            return
        }

        // Each branch yields a single model that is added below, except the non-empty branch,
        // which adds its own cells and returns.
        val itemModel: EpoxyModel<View> = when {
            props.notifications == null -> {
                SpacerModel("LoadingSpacer", 16f).addTo(this)
                // A null list means no entry exists yet for the authenticated id.
                LoadingCell(key = "LoadingIndicator")
            }
            props.notifications.isNotEmpty() -> {
                // Items whose index is below unreadCount are drawn as unread; with a count of 3,
                // indices 0–2 are unread, and a null count marks none. Cell ids come from
                // notification.id.
                props.notifications.withIndex().forEach { (index, notification) ->
                    NotificationCell(owner, notification, index < (props.unreadCount ?: 0)).id(
                        "Notification",
                        notification.id
                    ).addTo(this)
                }
                return
            }
            else -> {
                SpacerModel("EmptySpacer", 16f).addTo(this)
                EmptyPlaceholderModel(
                    PlaceholderData(
                        titleResId = if (props.accountType == AccountType.STUDENT) {
                            R.string.notifications_empty_title_students
                        } else {
                            R.string.notifications_empty_title_parents
                        },
                        subtitleResId = if (props.accountType == AccountType.STUDENT) {
                            R.string.notifications_empty_subtitle_students
                        } else {
                            R.string.notifications_empty_subtitle_parents
                        },
                        imageResId = R.drawable.placeholder_notifications
                    )
                )
            }
        }
        itemModel.addTo(this)
    }

    // State

    data class Props(
        val notifications: List<Notification>? = null,
        val unreadCount: Int? = null,
        val accountType: AccountType? = null,
        val userId: String? = null,
        val isOflline: Boolean = false
    )

    /**
     * Notifications are looked up by the authenticated id, while unreadCount is taken from the
     * notifications state as it stands, without a user key.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props(
            notifications = state.notifications.notifications[state.auth.id],
            unreadCount = state.notifications.unreadCount,
            accountType = state.currentUser?.accountType,
            userId = state.auth.id,
            isOflline = state.ui.isOffline
        )
    }
}
