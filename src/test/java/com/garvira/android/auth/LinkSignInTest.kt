/*
 * Opens sign-in links as ACTION_VIEW intents to InboundSignInActivity and checks what they do. A
 * one-time token signs its user in and is spent. A next parameter routes to the reader or to a
 * class. A ticket link for another user asks first and then replaces the session. Links are built
 * from tokens and tickets issued on backend state, and success is read from the store and from the
 * backend's token and session sets.
 */
package com.garvira.android.auth

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.garvira.android.R
import com.garvira.android.features.login.InboundSignInActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.addCourse
import stubs.server.issueTicket
import java.time.Duration

/** Sign in from a one-time-token link or a GAR ticket link. */
class LinkSignInTest : LoginScreenTest() {

    /**
     * Builds the inbound activity with the link as its data, the way a VIEW intent delivers it.
     */
    private fun openLink(url: String) = Robolectric.buildActivity(InboundSignInActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()

    /**
     * Three one-second passes of the main looper, with idling after each, let the delayed steps of
     * the link flow run.
     */
    private fun settleLink() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); waitForIdle() }

    @Test
    fun `a one-time-token link signs its user in and uses the token up`() {
        val user = backend.state.register("linked", "correct horse", "linked@example.org")
        val token = backend.state.issueOneTimeToken(user.id)
        openLink("https://www.garvira.example/login/$token")
        waitUntil { store.state.auth.id == user.id }
        settleLink()
        // Once used, the token must be gone from the backend's set.
        waitUntil { token !in backend.state.oneTimeTokens }
    }

    @Test
    fun `a link's next page opens its book in the reader, or its class`() {
        useEducationFlavour()
        val user = backend.state.register("linked", "correct horse", "linked@example.org", accountType = "TEACHER")
        val course = backend.state.addCourse("Room 12", user.id)
        // Opens a fresh token link with next, then drains the recorded starts until one for
        // landing appears; other activities started on the way are skipped.
        fun follow(next: String, landing: Class<*>): Intent {
            // The next path is URL-encoded so that its own query, such as cid, stays inside the
            // next parameter.
            openLink("https://www.garvira.example/login/${backend.state.issueOneTimeToken(user.id)}?next=${Uri.encode(next)}")
            var started: Intent? = null
            waitUntil {
                settleLink()
                // nextStartedActivity pops the queue, so the sequence stops at null once the queue
                // is empty, and firstOrNull takes the first match.
                started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.firstOrNull { it.component?.className == landing.name }
                started != null
            }
            return started!!
        }
        follow("/read/the-lantern-keepers-daughter?cid=${course.id}", ReaderActivity::class.java)
        // The reader's form id in the state shows that the path's slug was resolved to the stored
        // book.
        assertEquals("form-lantern", store.state.reader.formId)
        // The class link lands on the tab activity, which is built from the recorded intent so its
        // screen can show the course name.
        val classroom = Robolectric.buildActivity(TabbarMainActivity::class.java, follow("/classroom/${course.id}", TabbarMainActivity::class.java)).setup().get()
        waitUntil { "Room 12" in visibleTexts(classroom.window.decorView) }
    }

    @Test
    fun `a GAR link for another user asks first, then logs the current user out and signs in`() {
        backend.state.register("reader1", "correct horse", "reader1@example.org")
        signIn("reader1")
        val oldToken = store.state.auth.token!!
        val ticket = backend.state.issueTicket("gar", "gar@example.org", "Gaspard")
        val link = openLink("https://gar.garvira.example/auth/gar?ticket=$ticket")
        // For another user's ticket the activity shows a sign-in button instead of signing in at
        // once, and the old user stays current in the meantime.
        waitUntil { link.findViewById<View>(R.id.a_inbound_signin_signIn_bt).isShown }
        assertTrue(store.state.currentUser?.username == "reader1")
        link.findViewById<View>(R.id.a_inbound_signin_signIn_bt).performClick()
        waitUntil { store.state.auth.id != null && store.state.currentUser?.email == "gar@example.org" }
        // The old session token must be gone from the backend, so the switch logged the old user
        // out.
        assertFalse(oldToken in backend.state.sessions)
    }
}
