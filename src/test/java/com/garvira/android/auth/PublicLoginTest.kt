/*
 * Drives the public flavour's login screens: email sign-in and sign-up, the forgotten-password
 * form and sign-in through external providers. Tests open the login screen the way the app does
 * and work it through LoginScreenTest's helpers. They then check the store's current user and the
 * backend's accounts and sent mails. Provider flows either return a prepared result to the
 * screen's pending request or go through completeOAuth's page, and each provider run logs out
 * before the next login.
 */
package com.garvira.android.auth

import android.content.Intent
import android.widget.CheckBox
import com.garvira.android.R
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.authStore
import stubs.server.googleAccount

/** Sign-in, sign-up and password reset in the public flavour, by email and through the sign-in providers (Google, Apple, Simon & Schuster, Harlequin, HarperCollins, Twitter, Facebook). */
class PublicLoginTest : LoginScreenTest() {

    @Test
    fun `sign in with a wrong password shows the client's message, then the right one signs in`() {
        // The account also gets a first and a last name, next to the username that the form is
        // filled with.
        backend.state.register("reader1", "correct horse", "reader1@example.org", "Ada", "Reader")
        val login = openLogin()
        login.click(R.id.use_email_button)
        login.type(R.id.identifierField, "reader1"); login.type(R.id.passwordField, "wrong password")
        login.click(R.id.login_signin_button)
        // The refusal is shown on the screen itself; the visible texts serve as the failure
        // message, so a failure shows what was there.
        assertTrue(texts(login).toString(), login.getString(R.string.error_forbidden) in texts(login))
        login.type(R.id.passwordField, "correct horse")
        login.click(R.id.login_signin_button)
        waitUntil { store.state.currentUser?.username == "reader1" }
        // A successful sign-in finishes the login activity.
        assertTrue(login.isFinishing)
    }

    @Test
    fun `sign up with an email stores the account and its newsletter wish, a taken username is refused`() {
        backend.state.register("taken", "correct horse", "taken@example.org")
        val login = openLogin()
        login.click(R.id.sign_up_button)
        // Setting the boxes directly changes their state without a click.
        login.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        login.findViewById<CheckBox>(R.id.newslettersCheckBox).isChecked = true
        login.type(R.id.emailField, "new@example.org")
        login.click(R.id.emailButton)
        login.type(R.id.usernameField, "taken"); login.type(R.id.passwordField, "long enough")
        login.click(R.id.signUpButton)
        // A username that is already registered is refused with a message that mentions it is
        // taken, in any case.
        assertTrue(texts(login).toString(), texts(login).any { it.contains("taken", ignoreCase = true) })
        login.type(R.id.usernameField, "newreader")
        login.click(R.id.signUpButton)
        waitUntil { store.state.currentUser?.username == "newreader" }
        // The newsletter box ticked above must reach the stored account; the wait covers the
        // request sent after sign-up.
        waitUntil { userByEmail("new@example.org")!!.newsletters }
    }

    @Test
    fun `a forgotten password sends the reset mail, an unknown user is told so`() {
        backend.state.register("reader1", "correct horse", "reader1@example.org")
        val login = openLogin()
        login.click(R.id.use_email_button)
        // The reset form is reached through a link inside the label's text, not through a button.
        login.followLink(R.id.details_label, "Forgot your password?")
        login.type(R.id.identifierField, "nobody")
        login.click(R.id.submit)
        assertTrue(login.getString(R.string.reset_password_error_not_found) in texts(login))
        login.type(R.id.identifierField, "reader1")
        login.click(R.id.submit)
        // Exactly one mail went out, to the known account's address; the unknown user produced
        // none.
        assertEquals(listOf("reader1@example.org"), backend.state.authStore.passwordResetMails)
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("reader1@example.org") == true }
    }

    @Test
    fun `sign up with Google, then sign in with the same Google account`() {
        val account = backend.state.googleAccount("gina@example.org", "Gina")
        // The backend's account id and the email go into a GoogleSignInAccount that rides as an
        // extra of the result intent.
        val result = Intent().putExtra("googleSignInAccount",
            GoogleSignInAccount.zaa(account, null, "gina@example.org", "Gina", "Gina", null, null, 4_000_000_000L, "gina", emptySet()))
        val login = openLogin()
        login.click(R.id.sign_up_button)
        login.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        login.click(R.id.googleButton)
        // -1 is Activity.RESULT_OK, and the intent answered is the one that the button started for
        // a result.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, -1, result)
        waitUntil { store.state.currentUser?.email == "gina@example.org" }
        store.dispatch(com.garvira.android.flux.actions.AuthActions.Logout()); waitForIdle()
        val again = openLogin()
        again.click(R.id.google_sign_in)
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, -1, result)
        waitUntil { store.state.currentUser?.email == "gina@example.org" }
        // Signing in again must reuse the account made at sign-up, not create a second one.
        assertEquals(1, backend.state.users.values.count { it.email == "gina@example.org" })
    }

    @Test
    fun `sign in with Apple or Simon & Schuster from the other options goes through the provider's page`() {
        val login = openLogin()
        login.click(R.id.other_provider_sign_in)
        // The other options open a dialog that lists the providers, and the option is clicked by
        // its label.
        clickText(login.getString(R.string.sign_option_apple), dialogView(login))
        completeOAuth(login, "apple", "apple@example.org", "Appleseed")
        waitUntil { store.state.currentUser?.email == "apple@example.org" }

        store.dispatch(com.garvira.android.flux.actions.AuthActions.Logout()); waitForIdle()
        val again = openLogin()
        again.click(R.id.other_provider_sign_in)
        clickText(again.getString(R.string.sign_option_simon_schuster), dialogView(again))
        completeOAuth(again, "simonschuster", "simon@example.org", "Simon")
        waitUntil { store.state.currentUser?.email == "simon@example.org" }
    }

    @Test
    fun `sign in with Harlequin (a token), HarperCollins (a code) or Twitter from the other options, sign up with Facebook`() {
        // Each of the three sign-in providers goes through the same steps with its own email, and
        // each pass ends logged out so the next openLogin starts signed out.
        for ((option, provider) in listOf(R.string.sign_option_harlequin to "harlequin", R.string.sign_option_harper_collins to "harpercollins", R.string.sign_option_twitter to "twitter")) {
            val login = openLogin()
            login.click(R.id.other_provider_sign_in)
            clickText(login.getString(option), dialogView(login))
            completeOAuth(login, provider, "$provider@example.org", provider)
            waitUntil { store.state.currentUser?.email == "$provider@example.org" }
            store.dispatch(com.garvira.android.flux.actions.AuthActions.Logout()); waitForIdle()
        }
        val login = openLogin()
        login.click(R.id.sign_up_button)
        login.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        // Signing up through a provider also needs the terms box ticked first.
        login.click(R.id.facebookButton)
        completeOAuth(login, "facebook", "fay@example.org", "Fay")
        waitUntil { store.state.currentUser?.email == "fay@example.org" }
    }
}
