/*
 * Drives the notifications screen end to end against the in-process backend state. Each test seeds
 * accounts and relations on backend.state, signs in, launches the app and taps through the UI. It
 * then polls with waitUntil until both the rendered text and the backend's stored record have
 * changed.
 */
package com.garvira.android.notifications

import android.view.View
import com.garvira.android.R
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.social.SignedInTest
import com.garvira.android.testing.visibleTexts
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.StoredGroup
import stubs.server.follow
import stubs.server.groupStore
import stubs.server.inviteToGroup
import stubs.server.notificationStore

/**
 * Robolectric builds the device with a 2000dp screen height for every test in this class.
 */
@Config(qualifiers = "h2000dp")
class NotificationsTest : SignedInTest() {

    @Test
    fun `another reader's follow shows as unread with the badge, and opening the list marks it read`() {
        val me = backend.state.register("reader", "password1", "reader@example.com")
        val other = backend.state.register("writer", "password1", "writer@example.com", firstName = "Wren")
        // The other account follows this reader, which is the event the notification is made from.
        backend.state.follow(other.id, me.id)
        store.dispatch(AuthRequests.AuthenticatePassword("reader", "password1"))
        waitUntil { store.state.auth.userId == me.id }
        val activity = launchApp()
        // The badge is checked before the list is opened, which shows the notification arrives
        // unread.
        waitUntil { activity.findViewById<View>(R.id.notificationsBadgeImage)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        waitUntil { visibleTexts(activity.window.decorView).any { "Wren" in it } }
        // single() also asserts that exactly one notification exists, and its read flag turns true
        // only after the list has been opened.
        waitUntil { backend.state.notificationStore.notifications.single().read }
    }

    @Test
    fun `a pending group invitation is accepted from the requests tab`() {
        val otto = account("otto", "Otto", "Brandt")
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val group = StoredGroup("group-1", "Salt Readers", otto.id).also { backend.state.groupStore.groups[it.id] = it }
        // The trailing block adds the invitee to group.members, and the final wait can only pass
        // once accepting has made that block run.
        backend.state.inviteToGroup(group.id, otto.id, rosa.id) { group.members += rosa.id }
        launchApp().findViewById<View>(R.id.notificationsButton).performClick()
        tap("Requests")
        tapId(R.id.acceptGroupButton)
        waitUntil { rosa.id in group.members }
    }
}
