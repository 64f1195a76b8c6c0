package com.garvira.android.auth

import android.view.View
import android.widget.CheckBox
import com.garvira.android.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import stubs.server.addCourse
import stubs.server.issueInviteCode

/** Job 5 in the education flavour. */
class EducationLoginTest : LoginScreenTest() {

    @Before
    fun education() = useEducationFlavour()

    @Test
    fun `sign up with Microsoft through a class code, then sign in with Microsoft`() {
        val teacher = backend.state.register("teacher1", "correct horse", "t@example.org", accountType = "TEACHER")
        val code = backend.state.issueInviteCode("student", backend.state.addCourse("Room 12", teacher.id).id, "Room 12")
        var login = openLogin()
        clickText(login.getString(R.string.use_coupon), login.window.decorView)
        login.type(R.id.inviteCodeField, code)
        login.click(R.id.joinButton)
        clickText(login.getString(R.string.signup_primary), login.window.decorView)
        login.findViewById<CheckBox>(R.id.agreement_checkbox).performClick(); waitForIdle()
        login.click(R.id.microsoft_sign_up_button)
        completeOAuth(login, "microsoft", "mia@example.org", "Mia")
        waitUntil { store.state.currentUser?.email == "mia@example.org" }
        assertEquals("STUDENT", backend.state.users.values.first { it.email == "mia@example.org" }.accountType)

        store.dispatch(com.garvira.android.flux.actions.AuthActions.Logout()); waitForIdle()
        login = openLogin()
        clickText(login.getString(R.string.sign_in), login.window.decorView)
        clickText(login.getString(R.string.auth_microsoft), login.window.decorView)
        completeOAuth(login, "microsoft", "mia@example.org", "Mia")
        waitUntil { store.state.currentUser?.email == "mia@example.org" }
    }

}
