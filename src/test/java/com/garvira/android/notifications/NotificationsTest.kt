package com.garvira.android.notifications

import android.view.View
import com.garvira.android.R
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.follow
import stubs.server.notificationStore

@Config(qualifiers = "h2000dp")
class NotificationsTest : AppTest() {

    @Test
    fun `another reader's follow shows as unread with the badge, and opening the list marks it read`() {
        val me = backend.state.register("reader", "password1", "reader@example.com")
        val other = backend.state.register("writer", "password1", "writer@example.com", firstName = "Wren")
        backend.state.follow(other.id, me.id)
        store.dispatch(AuthRequests.AuthenticatePassword("reader", "password1"))
        waitUntil { store.state.auth.userId == me.id }
        val activity = launchApp()
        waitUntil { activity.findViewById<View>(R.id.notificationsBadgeImage)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        waitUntil { visibleTexts(activity.window.decorView).any { "Wren" in it } }
        waitUntil { backend.state.notificationStore.notifications.single().read }
    }
}
