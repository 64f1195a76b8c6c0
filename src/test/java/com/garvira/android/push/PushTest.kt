package com.garvira.android.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.garvira.android.R
import com.garvira.android.app.GarviraMessagingService
import com.garvira.android.extensions.navController
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.AppTest
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StoredUser
import stubs.server.deviceStore

class PushTest : AppTest() {

    private fun signIn(username: String): StoredUser {
        val user = backend.state.register(username, "password1", "$username@example.org")
        store.dispatch(AuthRequests.AuthenticatePassword(username, "password1"))
        waitUntil { store.state.auth.userId == user.id && store.state.currentUser != null }
        return user
    }

    private fun service() = Robolectric.buildService(GarviraMessagingService::class.java).create().get()

    @Test
    fun `a new push token reaches the backend`() {
        val user = signIn("reader")
        service().onNewToken("push-token-1")
        waitUntil { backend.state.deviceStore.devices[user.id]?.containsKey("push-token-1") == true }
    }

    @Test
    fun `a comment-mention push posts a notification whose tap opens the feed item`() {
        service().onMessageReceived(RemoteMessage(mapOf("category" to "comment-mention", "activity" to "activity-1"), RemoteMessage.Notification(null, "Ada mentioned you")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Ada mentioned you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(notification.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java, tap).setup().get()
        waitUntil { activity.navController.currentDestination?.id == R.id.feedItemFragment }
    }

    @Test
    fun `a revoked session shows the session-expired toast`() {
        signIn("reader")
        launchApp()
        backend.state.sessions.clear()
        store.dispatch(UserRequests.FetchGrantableCourses("gar"))
        waitUntil { ShadowToast.getTextOfLatestToast() == RuntimeEnvironment.getApplication().getString(R.string.show_refresh_token_revoked_dialog_text) }
    }
}
