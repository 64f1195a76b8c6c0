/*
 * Drives the education flavour's login screens through LoginScreenTest's helpers. The tests cover
 * class and school codes, a student's sign-up from a class code, and sign-in through other
 * providers. Each test seeds users, courses, schools and codes in backend state and works the
 * screens by view id and visible text. It then checks the store's current user and the backend's
 * account types and memberships. The flavour is switched before every test, so openLogin and
 * launchApp build the education screens.
 */
package com.garvira.android.auth

import android.view.View
import android.widget.CheckBox
import com.garvira.android.R
import com.garvira.android.features.onboarding.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.addCourse
import stubs.server.addSchool
import stubs.server.cnedAccount
import stubs.server.issueInviteCode
import stubs.server.memberships

/** Sign-up, sign-in and class and school codes in the education flavour. */
class EducationLoginTest : LoginScreenTest() {

    @Before
    fun education() = useEducationFlavour()

    @Test
    fun `a class code signs a new student up, who joins the class and sees the onboarding`() {
        // The course needs a teacher as its owner; the second account exists only so that its
        // username is already taken.
        val teacher = backend.state.register("teacher1", "correct horse", "t@example.org", accountType = "TEACHER")
        backend.state.register("taken", "correct horse", "taken@example.org")
        val course = backend.state.addCourse("Room 12", teacher.id)
        // This is a student code for the course, so redeeming it should put the new user among the
        // course's members.
        val code = backend.state.issueInviteCode("student", course.id, "Room 12")
        val login = openLogin()
        clickText(login.getString(R.string.use_coupon), login.window.decorView)
        login.type(R.id.inviteCodeField, "nope")
        login.click(R.id.joinButton)
        // A wrong code is tried first; its error appears asynchronously, so the test waits for a
        // text that starts with the message.
        waitUntil { texts(login).any { it.startsWith("This code does not exist") } }
        login.type(R.id.inviteCodeField, code)
        login.click(R.id.joinButton)
        clickText(login.getString(R.string.signup_primary), login.window.decorView)
        login.type(R.id.firstNameField, "Sam"); login.type(R.id.lastNameField, "Student")
        // later() idles the main looper for a second so the debounced username lookup is sent; the
        // wait keeps idling until the store records the name as taken.
        login.type(R.id.usernameField, "taken"); later()
        waitUntil { later(); store.state.users.lookups["taken"] == true }
        // While the username is taken, the sign-up button stays disabled.
        assertTrue(!login.findViewById<View>(R.id.educational_sign_up_button).isEnabled)
        login.type(R.id.usernameField, "sam_student"); later()
        login.type(R.id.emailField, "sam@example.org"); login.type(R.id.passwordField, "long enough")
        login.findViewById<CheckBox>(R.id.agreement_checkbox).performClick()
        // The test waits until the free username, email, password and ticked agreement, with the
        // lookup settled, have enabled the button.
        waitUntil { later(); login.findViewById<View>(R.id.educational_sign_up_button).isEnabled }
        login.click(R.id.educational_sign_up_button)
        waitUntil { store.state.currentUser?.username == "sam_student" }
        // Signing up through a student code makes the account a STUDENT on the backend.
        assertEquals("STUDENT", backend.state.users.values.first { it.username == "sam_student" }.accountType)
        // The code's confirmation button appears after sign-up, and tapping it must add the new
        // user to the course.
        waitUntil { login.findViewById<View>(R.id.i2DPrimaryBtn)?.isShown == true }
        login.click(R.id.i2DPrimaryBtn)
        waitUntil { store.state.currentUser!!.id in backend.state.memberships[course.id].orEmpty() }
        // The onboarding may be started from the application context or from the login activity,
        // so both recorded queues are checked.
        val onboarding = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            ?: shadowOf(login).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        // Robolectric only records the intent, so the onboarding is built from it and taken
        // through pause, stop and destroy at the end.
        val pages = Robolectric.buildActivity(OnboardingActivity::class.java, onboarding).setup()
        waitUntil { pages.get().findViewById<View>(R.id.btnViewProfileClass).isShown }
        // The student welcome string must be among the visible texts.
        assertTrue(pages.get().getString(R.string.onboarding_welcome_student) in texts(pages.get()))
        pages.pause().stop().destroy()
    }

    @Test
    fun `a teacher signed in redeems a school code from the More menu`() {
        val school = backend.state.addSchool("North School")
        backend.state.register("teacher1", "correct horse", "t@example.org", accountType = "TEACHER")
        val code = backend.state.issueInviteCode("teacher", school.id, "North School", isSchool = true)
        // The teacher is signed in through the store before launch, so the app opens with that
        // session.
        signIn("teacher1")
        val app = launchApp()
        app.findViewById<View>(com.garvira.android.flux.states.HomeTab.MORE.menuItemId).performClick(); waitForIdle()
        clickText(app.getString(R.string.redeem_code), app.window.decorView)
        // The redeem entry's start of LoginActivity is only recorded, so the activity is built
        // here.
        val login = Robolectric.buildActivity(com.garvira.android.features.login.LoginActivity::class.java).setup().get()
        waitForIdle()
        login.type(R.id.inviteCodeField, code)
        login.click(R.id.joinButton)
        waitUntil { login.findViewById<View>(R.id.i2DPrimaryBtn)?.isShown == true }
        login.click(R.id.i2DPrimaryBtn)
        waitUntil { store.state.currentUser!!.id in backend.state.memberships[school.id].orEmpty() }
        // The confirmation is also shown as a toast, and the latest toast is polled until it
        // carries the redeemed message.
        waitUntil { ShadowToast.getTextOfLatestToast() == login.getString(R.string.inviteRedeemed) }
    }

    @Test
    fun `sign up with Microsoft through a class code, then sign in with Microsoft`() {
        val teacher = backend.state.register("teacher1", "correct horse", "t@example.org", accountType = "TEACHER")
        val code = backend.state.issueInviteCode("student", backend.state.addCourse("Room 12", teacher.id).id, "Room 12")
        val login = openLogin()
        clickText(login.getString(R.string.use_coupon), login.window.decorView)
        login.type(R.id.inviteCodeField, code)
        login.click(R.id.joinButton)
        clickText(login.getString(R.string.signup_primary), login.window.decorView)
        // The agreement is ticked before the provider's sign-up button is used.
        login.findViewById<CheckBox>(R.id.agreement_checkbox).performClick(); waitForIdle()
        login.click(R.id.microsoft_sign_up_button)
        // completeOAuth waits for the provider page that the button started and returns the answer
        // for this email.
        completeOAuth(login, "microsoft", "mia@example.org", "Mia")
        waitUntil { store.state.currentUser?.email == "mia@example.org" }
        assertEquals("STUDENT", backend.state.users.values.first { it.email == "mia@example.org" }.accountType)

        // The same account then signs in again through the provider, which shows that the sign-up
        // linked it.
        signOutAndSignInWith(R.string.auth_microsoft, "microsoft", "mia@example.org", "Mia")
    }

    @Test
    fun `sign in with CNED (a wrong password is refused) or with Clever`() {
        // Seeds the provider account that the form below signs in with.
        backend.state.cnedAccount("cned-login", "cned password", "Claire")
        val login = openLogin()
        clickText(login.getString(R.string.sign_in), login.window.decorView)
        login.click(R.id.moreSignInOptionsButton)
        clickText(login.getString(R.string.sign_option_cned), dialogView(login))
        // After the option is chosen, the latest dialog is the provider's form, so its view is
        // taken again.
        val cned = dialogView(login)
        fun cnedType(id: Int, text: String) = cned.findViewById<com.garvira.android.components.FormField>(id).input.setText(text)
        cnedType(R.id.usernameField, "cned-login"); cnedType(R.id.passwordField, "wrong")
        cned.findViewById<View>(R.id.signInButton).performClick(); waitForIdle()
        // A refused password leaves the store without an auth id and keeps the form attached.
        assertTrue(store.state.auth.id == null && cned.isAttachedToWindow)
        cnedType(R.id.passwordField, "cned password")
        cned.findViewById<View>(R.id.signInButton).performClick()
        // The name checked is the first name given to the seeded account.
        waitUntil { store.state.currentUser?.name?.first == "Claire" }

        signOutAndSignInWith(R.string.sign_option_clever, "clever", "clara@example.org", "Clara")
    }

    /** Logs out, then signs in again through the login screen's [option] provider, whose page answers for [email]. */
    private fun signOutAndSignInWith(option: Int, provider: String, email: String, name: String) {
        // Logging out through the store means the next openLogin starts signed out.
        store.dispatch(com.garvira.android.flux.actions.AuthActions.Logout()); waitForIdle()
        val login = openLogin()
        clickText(login.getString(R.string.sign_in), login.window.decorView)
        clickText(login.getString(option), login.window.decorView)
        completeOAuth(login, provider, email, name)
        waitUntil { store.state.currentUser?.email == email }
    }
}
