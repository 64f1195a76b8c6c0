/*
 * Covers the app's reactions to events from outside its screens: the messaging service's tokens
 * and pushes, a revoked session, analytics tracking, deep links, launcher shortcuts, the offline
 * queue and the client update policy. Tests build GarviraMessagingService or TabbarMainActivity
 * directly with Robolectric and feed them tokens, RemoteMessages or intents. They then poll the
 * app store or backend.state until the expected effect appears.
 */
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
import com.garvira.android.testing.visibleTexts
import com.google.firebase.messaging.RemoteMessage
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import com.batch.android.Batch
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.models.Highlight
import com.garvira.android.models.PostingContext
import com.garvira.android.models.QuoteRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import stubs.server.StoredPing
import stubs.server.annotationStore
import stubs.server.clientPolicy
import stubs.server.readerStore
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.garvira.android.reader.validatedNetwork
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StoredUser
import stubs.server.deviceStore

class PushTest : AppTest() {

    /**
     * Registers the account, signs in with the app's own password request, and waits until both
     * the user id and the loaded current user are in the store.
     */
    private fun signIn(username: String): StoredUser {
        val user = backend.state.register(username, "password1", "$username@example.org")
        store.dispatch(AuthRequests.AuthenticatePassword(username, "password1"))
        waitUntil { store.state.auth.userId == user.id && store.state.currentUser != null }
        return user
    }

    /**
     * Builds a fresh service each call; create() runs its onCreate.
     */
    private fun service() = Robolectric.buildService(GarviraMessagingService::class.java).create().get()

    @Test
    fun `a new push token reaches the backend`() {
        val user = signIn("reader")
        service().onNewToken("push-token-1")
        // The token must end up on the backend, stored under the signed-in user's id.
        waitUntil { backend.state.deviceStore.devices[user.id]?.containsKey("push-token-1") == true }
    }

    @Test
    fun `a sync-to-device push downloads the book`() {
        val user = signInAs("reader")
        // Access is granted before the push so the book can be downloaded.
        backend.state.access += user.id to "form-lantern"
        // A data-only message with type "sync-to-device" naming the book to fetch.
        service().onMessageReceived(RemoteMessage(mapOf("type" to "sync-to-device", "form" to "form-lantern"), null))
        waitUntil { store.state.isFormFullyDownloaded("form-lantern") == true }
    }

    @Test
    fun `a comment-mention push posts a notification whose tap opens the feed item`() {
        // No one signs in here. The message's notification part supplies the body that becomes the
        // notification text.
        service().onMessageReceived(RemoteMessage(mapOf("category" to "comment-mention", "activity" to "activity-1"), RemoteMessage.Notification(null, "Ada mentioned you")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also asserts that exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Ada mentioned you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The content intent's saved intent is what a tap would start, and the main activity is
        // built with it to follow where it leads.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java, tap).setup().get()
        waitUntil { activity.navController.currentDestination?.id == R.id.feedItemFragment }
    }

    @Test
    fun `a revoked session shows the session-expired toast`() {
        signIn("reader")
        launchApp()
        // Clearing the backend's sessions revokes the token, so the app's next authenticated
        // request is refused.
        backend.state.sessions.clear()
        // Any authenticated request would do; this one is just the trigger for the toast and the
        // cleared token.
        store.dispatch(UserRequests.FetchGrantableCourses("gar"))
        waitUntil { ShadowToast.getTextOfLatestToast() == RuntimeEnvironment.getApplication().getString(R.string.show_refresh_token_revoked_dialog_text) }
        assertNull(store.state.auth.token)
    }

    @Test
    fun `a sign-in is tracked by the analytics endpoint and as a Batch event`() {
        signInAs("reader")
        waitUntil { "Signed In" in backend.state.deviceStore.events }
        @Suppress("UNCHECKED_CAST")
        val events = Batch.User::class.java.getDeclaredField("trackedEvents").apply { isAccessible = true }.get(null) as List<Array<Any?>>
        waitUntil { events.any { it[0] == "signed_in" } }
    }

    @Test
    fun `a link of the app's scheme opens its screen`() {
        val user = signInAs("reader")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("garvira://user/${user.id}"))
        val app = RuntimeEnvironment.getApplication()
        // First checks that the manifest routes the link to TabbarMainActivity, then builds that
        // activity to reach the user screen.
        assertEquals(TabbarMainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java, link).setup().get()
        waitUntil { activity.navController.currentDestination?.id == R.id.userFragment }
    }

    @Test
    fun `a store link starts a signed-in reader at the store instead of home`() {
        signInAs("reader")
        // (any later change of the auth state, such as the terms version arriving, rebuilds the graph at home)
        waitUntil { store.state.auth.termsOfUseVersion != null && store.state.currentUser != null }
        waitForIdle()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("garvira://store/store-home"))
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java, link).setup().get()
        waitUntil { activity.navController.currentDestination?.id == R.id.tabExplore }
    }

    @Test
    fun `the last three books read become launcher shortcuts, and one opens the reader`() {
        val user = signInAs("reader")
        listOf("form-clockmaker", "form-quiet-valley", "form-salt-islands", "form-lantern").forEach {
            // One ping per book, in list order. The expected shortcuts are the last three pinged,
            // most recent first: lantern, salt-islands, quiet-valley, leaving out clockmaker.
            backend.state.readerStore.pings += StoredPing(user.id, it, "seg-$it", 1, null, null, 1.0, "session", null)
        }
        launchApp()
        val shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager::class.java)
        waitUntil { shortcuts.dynamicShortcuts.size == 3 }
        assertEquals(listOf("form-lantern", "form-salt-islands", "form-quiet-valley"), shortcuts.dynamicShortcuts.map { it.id })
        val main = Robolectric.buildActivity(TabbarMainActivity::class.java, shortcuts.dynamicShortcuts.first().intent).setup().get()
        // (the home tab asks for the notification permission first)
        val started = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == ReaderActivity::class.java.name }
        // getFormId reads the book id back out of the reader intent's extras.
        assertEquals("form-lantern", com.garvira.android.extensions.getFormId(started.extras!!))
    }

    @Test
    fun `a highlight made offline is sent once the network is back`() {
        val user = signInAs("reader")
        val ref = QuoteRef("form-lantern", "seg-form-lantern", 2)
        // Queues a highlight through the offline queue instead of sending it directly.
        store.dispatch(OfflineActions.Enqueue(QuotesRequests.BaseHighlightUpdateRequest.Params.Put(
            QuotesRequests.HighlightOperation.PutColor(Highlight.Color.YELLOW, PostingContext.Global()), ref, null, Highlight.Color.YELLOW)))
        // A real sleep plus idling gives the queue a chance to run. The assertion that follows
        // shows nothing reaches the backend before the network is validated.
        Thread.sleep(500); shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(backend.state.annotationStore.highlights.isEmpty())
        // The queued highlight is sent once the network is marked validated.
        validatedNetwork()
        waitUntil { backend.state.annotationStore.highlights.any { it.userId == user.id } }
    }

    @Test
    fun `an outdated app is asked to update, and a required update blocks it`() {
        signInAs("reader")
        // Setting deprecatedAt marks this client as deprecated, which brings the
        // recommended-update dialog.
        backend.state.clientPolicy.deprecatedAt = 1.0
        val activity = launchApp()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && activity.getString(R.string.recommendedUpdateTitle) in visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView) }
        ShadowDialog.getLatestDialog().dismiss()
        // A required feature the app lacks turns the update into a forced one. The next request
        // brings the new policy back to the app.
        backend.state.clientPolicy.requiredFeatures = setOf("future-feature")
        store.dispatch(UserRequests.FetchGrantableCourses("gar"))
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && activity.getString(R.string.forcedUpdateTitle) in visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView) }
    }
}
