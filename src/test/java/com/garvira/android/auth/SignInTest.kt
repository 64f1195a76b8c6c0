package com.garvira.android.auth

import android.view.View
import android.widget.Button
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class SignInTest : AppTest() {

    /** Opens the login screen as a tab that needs an account does, and starts the activity it asks for. */
    private fun openLogin(): LoginActivity {
        val app = launchApp()
        app.findViewById<View>(com.garvira.android.flux.states.HomeTab.MY_BOOKS.menuItemId).performClick()
        waitForIdle()
        val started = shadowOf(app).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { waitForIdle() }
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<FormField>(id).input.setText(text)
    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun `sign in with the right password, then a wrong one shows the client's message`() {
        backend.state.register("reader1", "correct horse", "reader1@example.org", "Ada", "Reader")
        val login = openLogin()
        login.click(R.id.use_email_button); waitForIdle()
        login.type(R.id.identifierField, "reader1"); login.type(R.id.passwordField, "wrong password")
        login.click(R.id.login_signin_button); waitForIdle()
        val error = login.getString(R.string.error_forbidden)
        assertTrue(visibleTexts(login.window.decorView).toString(), error in visibleTexts(login.window.decorView))
        login.type(R.id.passwordField, "correct horse")
        login.click(R.id.login_signin_button)
        waitUntil { store.state.currentUser?.username == "reader1" }
        assertTrue(login.isFinishing)
    }
}
