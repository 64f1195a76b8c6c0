/*
 * Tests of the More tab and the screens it leads to, built on the login test base and the stubbed
 * backend. openMore registers the named user only when the backend lacks them, signs in, launches
 * the app and opens More, so each test starts from that menu. Steps click rows by their resource
 * strings and fill form fields through each FormField's input. They then wait for results in the
 * backend's users, sessions and deletion records, or in the app store. Platform alerts are reached
 * as the latest shadow dialog.
 */
package com.garvira.android.more

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.garvira.android.R
import com.garvira.android.auth.LoginScreenTest
import com.garvira.android.components.FormField
import com.garvira.android.features.debug.DebugStylesActivity
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.tabbar.TabbarMainActivity
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.authStore

/** The More menu, account and app settings, terms, rating, admin, debug. */
class MoreTest : LoginScreenTest() {

    private fun openMore(username: String = "reader1"): TabbarMainActivity {
        // Registering only when the user is missing lets a test pre-register the same user with
        // other fields, such as an admin flag, without a second registration.
        if (backend.state.findUser(username) == null) backend.state.register(username, "correct horse", "$username@example.org", "Ada", "Reader")
        signIn(username)
        // The More tab is clicked as the view carrying its menu item id.
        return launchApp().also { it.findViewById<View>(HomeTab.MORE.menuItemId).performClick(); waitForIdle() }
    }

    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * FormField wraps an EditText exposed as input, so text is set through it.
     */
    private fun Activity.field(id: Int): EditText = findViewById<FormField>(id).input

    @Test
    fun `each More row opens its screen`() {
        val app = openMore()
        clickText(app.getString(R.string.account_settings), app.window.decorView)
        // The visible texts serve as the failure message, so a failed check shows what was on
        // screen.
        assertTrue(texts(app).toString(), app.getString(R.string.accountSettingsGeneral) in texts(app))
        app.onBackPressed(); waitForIdle()
        clickText(app.getString(R.string.settings), app.window.decorView)
        assertTrue(app.getString(R.string.appSettingsPageChangeWithVolume) in texts(app))
        app.onBackPressed(); waitForIdle()
        clickText(app.getString(R.string.terms_of_use), app.window.decorView)
        // Terms of use leave the app. The started intent's data must be the terms URL, and the
        // link is never opened.
        assertEquals(app.getString(R.string.terms_of_use_url), shadowOf(app).nextStartedActivity.dataString)
        clickText(app.getString(R.string.third_party_software), app.window.decorView)
        waitUntil { "Epoxy" in texts(app) }
    }

    @Test
    fun `change my name and username, a taken username is refused`() {
        backend.state.register("taken", "correct horse", "taken@example.org")
        val app = openMore()
        clickText(app.getString(R.string.account_settings), app.window.decorView)
        clickText(app.getString(R.string.accountSettingsGeneral), app.window.decorView)
        app.field(R.id.firstNameField).setText("Adele")
        app.field(R.id.usernameField).setText("taken")
        // The taken username must bring up the error and leave the backend username unchanged. The
        // user is looked up by e-mail because a successful save would have changed the username.
        app.click(R.id.btn_save_changes)
        waitUntil { app.getString(R.string.error_username_taken) in texts(app) }
        assertEquals("reader1", backend.state.findUser("reader1@example.org")!!.username)
        app.field(R.id.usernameField).setText("adele")
        app.click(R.id.btn_save_changes)
        // A free username is saved, checked first in the app's current user and then in the
        // backend's stored name.
        waitUntil { store.state.currentUser?.username == "adele" }
        assertEquals("Adele", backend.state.findUser("adele")!!.firstName)
    }

    @Test
    fun `a reader without an email changes their name`() {
        // The user is registered with a null e-mail, so the save must work without one.
        backend.state.register("noemail", "correct horse", null, "Ada", "Reader")
        val app = openMore("noemail")
        clickText(app.getString(R.string.account_settings), app.window.decorView)
        clickText(app.getString(R.string.accountSettingsGeneral), app.window.decorView)
        app.field(R.id.firstNameField).setText("Adele")
        app.click(R.id.btn_save_changes)
        waitUntil { backend.state.findUser("noemail")!!.firstName == "Adele" }
    }

    @Test
    fun `set a password from the account settings`() {
        val app = openMore()
        clickText(app.getString(R.string.account_settings), app.window.decorView)
        clickText(app.getString(R.string.accountSettingsPassword), app.window.decorView)
        val dialog = dialog()
        dialog.findViewById<FormField>(R.id.passwordField).input.setText("a new password")
        dialog.findViewById<View>(R.id.saveButton).performClick()
        // checkPassword on the stored user confirms that the backend took the new password.
        waitUntil { backend.state.findUser("reader1")!!.checkPassword("a new password") }
    }

    @Test
    fun `log out from the More menu revokes the session`() {
        val app = openMore()
        // The token is kept before logout, so the wait can check that the backend dropped that
        // session and not only the app's copy.
        val token = store.state.auth.token!!
        clickText(app.getString(R.string.logout), app.window.decorView)
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { store.state.auth.token == null && token !in backend.state.sessions }
    }

    @Test
    fun `delete my account asks first, then the account is deleted and I am logged out`() {
        val app = openMore()
        val id = store.state.auth.id!!
        clickText(app.getString(R.string.account_settings), app.window.decorView)
        clickText(app.getString(R.string.accountSettingsGeneral), app.window.decorView)
        app.click(R.id.btn_delete_account)
        val confirm = dialog() as AlertDialog
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits until the backend marks the id for deletion and a second dialog has replaced the
        // confirmation. The identity check tells the two dialogs apart.
        waitUntil { id in backend.state.authStore.pendingDeletions && dialog() !== confirm }
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { store.state.auth.id == null }
    }

    @Test
    fun `turning on volume-key paging is kept`() {
        val app = openMore()
        clickText(app.getString(R.string.settings), app.window.decorView)
        // The setting is read first, so the test holds whatever the default is, and one click must
        // flip it.
        val before = store.state.reader.settings.enableChangePageWithVolume
        clickText(app.getString(R.string.appSettingsPageChangeWithVolume), app.window.decorView)
        waitUntil { store.state.reader.settings.enableChangePageWithVolume == !before }
    }

    @Test
    fun `the rate prompt shows at most once a week`() {
        openMore()
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        store.dispatch(FeedbackAction.ShowRateUsDialog)
        // The first prompt records its display time; the default of 0 means never shown.
        waitUntil { prefs.getLong("latest_rate_app_display", 0) > 0 }
        // 6 × 86,400,000 ms is six days, one day short of a week. So the prompt must not show, and
        // the stored time stays equal.
        val weekAgo = System.currentTimeMillis() - 6 * 86_400_000L
        prefs.edit().putLong("latest_rate_app_display", weekAgo).commit()
        store.dispatch(FeedbackAction.ShowRateUsDialog); waitForIdle()
        assertEquals(weekAgo, prefs.getLong("latest_rate_app_display", 0))
        // Moving the time one more day back makes seven days, so the prompt shows again and
        // records a newer time.
        prefs.edit().putLong("latest_rate_app_display", weekAgo - 86_400_000L).commit()
        store.dispatch(FeedbackAction.ShowRateUsDialog)
        waitUntil { prefs.getLong("latest_rate_app_display", 0) > weekAgo }
    }

    @Test
    fun `an admin searches a user, acts as them and switches back`() {
        // The admin flag is set on the user that register returns.
        backend.state.register("boss", "correct horse", "boss@example.org").admin = true
        backend.state.register("pupil", "correct horse", "pupil@example.org", "Pia")
        val app = openMore("boss")
        clickText("[Admin] Search user", app.window.decorView)
        dialog().findViewById<EditText>(R.id.searchField).setText("pupil"); later()
        clickText("@pupil", dialog().window!!.decorView)
        // Switch user sits in a popup window, so it is searched there rather than in the dialog.
        clickText("Switch user", shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        // A non-null suId means the session now acts as another user.
        waitUntil { store.state.auth.suId != null }
        // The backend now answers as the pupil: their own e-mail comes with their account.
        store.dispatch(com.garvira.android.flux.requests.UserRequests.Fetch(store.state.auth.id!!))
        waitUntil { store.state.currentUser?.email == "pupil@example.org" }
        clickText(app.getString(R.string.su_logout), app.window.decorView)
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After switching back, suId is cleared and the current user is the admin again.
        waitUntil { store.state.auth.suId == null && store.state.currentUser?.username == "boss" }
    }

    @Test
    fun `in the debug build the styles screen opens each of its tabs`() {
        val app = openMore()
        clickText("[Debug] Show Styles", app.window.decorView)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(DebugStylesActivity::class.java.name, started.component!!.className)
        val styles = Robolectric.buildActivity(DebugStylesActivity::class.java, started).setup().get()
        val tabs = styles.findViewById<TabLayout>(R.id.tabLayout)
        // Tabs are visited from the second through the fifth and then back to the first, so the
        // first tab is also reached by a change of selection.
        for (i in listOf(1, 2, 3, 4, 0)) {
            tabs.getTabAt(i)!!.select(); waitForIdle()
            assertTrue(styles.supportFragmentManager.fragments.isNotEmpty())
        }
    }

    @Test
    fun `new terms of use open after sign-in and accepting them is recorded`() {
        backend.state.termsOfUseVersions["public"] = "2027-01"
        // The app store learns of the newer terms version before sign-in, so the terms screen
        // opens after it.
        store.dispatch(com.garvira.android.flux.requests.AuthRequests.GetTermsOfUseVersion())
        waitUntil { store.state.auth.termsOfUseVersion == "2027-01" }
        openMore()
        // Started activities are drained from the shadow application until the terms activity
        // turns up, and those before it are discarded. If none matches, the sequence ends at null
        // and first fails.
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
            .first { it.component?.className == com.garvira.android.features.login.TermsOfUseActivity::class.java.name }
        val terms = Robolectric.buildActivity(com.garvira.android.features.login.TermsOfUseActivity::class.java, started).setup().get()
        val webView = terms.findViewById<android.widget.FrameLayout>(R.id.webViewContainer).getChildAt(0) as android.webkit.WebView
        // Robolectric's web view loads no page, so the client's page-finished callback is called
        // directly with the terms URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, terms.getString(R.string.terms_of_use_url)); waitForIdle()
        terms.findViewById<View>(R.id.termsOfUseCheckBox).performClick(); waitForIdle()
        terms.click(R.id.acceptButton)
        // The accepted version is recorded on the backend user, and the terms activity must be
        // finishing.
        waitUntil { "2027-01" in backend.state.findUser("reader1")!!.acceptedTermsOfUse }
        assertTrue(terms.isFinishing)
    }
}
