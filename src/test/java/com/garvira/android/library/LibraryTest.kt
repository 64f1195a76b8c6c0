package com.garvira.android.library

import android.app.Activity
import android.content.Intent
import com.garvira.android.R
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StoredShelf
import stubs.server.libraryStore

/** A tall screen, so that whole lists are laid out. */
@Config(qualifiers = "h2000dp")
class LibraryTest : AppTest() {

    private fun signIn(): String {
        val id = backend.state.register("shelver", "password1", "shelver@example.com").id
        store.dispatch(AuthRequests.AuthenticatePassword("shelver", "password1"))
        waitUntil { store.state.auth.userId == id }
        return id
    }

    private fun myBooks(): TabbarMainActivity = launchApp().also {
        it.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.MY_BOOKS.menuItemId
    }

    private fun texts(activity: TabbarMainActivity) = visibleTexts(activity.window.decorView)

    /** The activity that the system picks for [intent], started with it. */
    @Suppress("UNCHECKED_CAST")
    private fun startResolved(intent: Intent) {
        val app = RuntimeEnvironment.getApplication()
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent.setClassName(app, target)).setup()
    }

    @Test
    fun `my library lists the backend's shelves with their counts`() {
        val me = signIn()
        backend.state.libraryStore.slugForms[me to "reading"] = mutableListOf("form-lantern", "form-clockmaker")
        backend.state.libraryStore.shelves["shelf-sea"] = StoredShelf("shelf-sea", "Sea stories", me).also { it.forms += "form-lantern" }
        val activity = myBooks()
        waitUntil { texts(activity).containsAll(listOf("Sea stories", "Reading")) }
        val shown = texts(activity)
        assertEquals("2", shown[shown.indexOf("Reading") + 1])
    }

    @Test
    fun `a link shared from another app is saved as an article`() {
        val me = signIn()
        startResolved(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth reading https://example.org/essays/tides"))
        waitUntil { backend.state.libraryStore.uploads.isNotEmpty() }
        val (formId, upload) = backend.state.libraryStore.uploads.entries.single().toPair()
        assertEquals(me to "uploaded-articles", upload)
        assertEquals("example.org/essays/tides", backend.state.books.getValue(formId).title)
    }
}
