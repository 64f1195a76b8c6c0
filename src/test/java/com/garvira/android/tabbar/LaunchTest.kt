/*
 * Checks where the app opens while signed out, per flavour, and that a tab needing a login sends
 * the user to the login screen; the checks read the selected tab and the recorded start intents.
 */
package com.garvira.android.tabbar

import android.content.Intent
import com.garvira.android.R
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {

    /**
     * Checks intents started by the activity first, then those started through the application,
     * because either one may launch the login.
     */
    private fun nextStarted(activity: TabbarMainActivity): Intent? =
        shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun `signed out, the public flavour opens on the bookstore with the backend's catalogue`() {
        val activity = launchApp()
        waitUntil { visibleTexts(activity.window.decorView).any { it == "The Lantern Keeper's Daughter" } }
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        assertEquals(HomeTab.EXPLORE.menuItemId, bar.selectedItemId)
    }

    @Test
    fun `a tab that needs a login asks for one`() {
        val activity = launchApp()
        waitForIdle()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.MY_BOOKS.menuItemId
        var started: Intent? = null
        // Each read removes the recorded intent, so the loop keeps the one it finds.
        waitUntil { nextStarted(activity)?.also { started = it } != null }
        assertEquals(LoginActivity::class.java.name, started!!.component!!.className)
    }

    @Test
    fun `signed out, the education flavour starts the login`() {
        useEducationFlavour()
        val activity = launchApp()
        // In the education flavour the login starts during launch itself, so there is no wait
        // before the check.
        assertEquals(LoginActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }
}
