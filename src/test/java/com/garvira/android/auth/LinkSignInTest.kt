package com.garvira.android.auth

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import com.garvira.android.R
import com.garvira.android.features.login.InboundSignInActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.issueTicket
import java.time.Duration

/** Job 14: sign in from a one-time-token link or a GAR ticket link. */
class LinkSignInTest : LoginScreenTest() {

    private fun openLink(url: String) = Robolectric.buildActivity(InboundSignInActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()

    private fun settleLink() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); waitForIdle() }

    @Test
    fun `a one-time-token link signs its user in and uses the token up`() {
        val user = backend.state.register("linked", "correct horse", "linked@example.org")
        val token = backend.state.issueOneTimeToken(user.id)
        openLink("https://www.garvira.example/login/$token")
        waitUntil { store.state.auth.id == user.id }
        settleLink()
        waitUntil { token !in backend.state.oneTimeTokens }
    }

    @Test
    fun `a GAR link for another user asks first, then logs the current user out and signs in`() {
        backend.state.register("reader1", "correct horse", "reader1@example.org")
        signIn("reader1")
        val oldToken = store.state.auth.token!!
        val ticket = backend.state.issueTicket("gar", "gar@example.org", "Gaspard")
        val link = openLink("https://gar.garvira.example/auth/gar?ticket=$ticket")
        waitUntil { link.findViewById<View>(R.id.a_inbound_signin_signIn_bt).isShown }
        assertTrue(store.state.currentUser?.username == "reader1")
        link.findViewById<View>(R.id.a_inbound_signin_signIn_bt).performClick()
        waitUntil { store.state.auth.id != null && store.state.currentUser?.email == "gar@example.org" }
        assertFalse(oldToken in backend.state.sessions)
    }
}
