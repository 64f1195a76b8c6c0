package com.garvira.android.stats

import com.garvira.android.R
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.Seed
import stubs.server.StoredPing
import stubs.server.readerStore

@Config(qualifiers = "h2000dp")
class StatsTest : AppTest() {

    @Test
    fun `pages read today show on the statistics tab`() {
        val me = backend.state.register("reader", "password1", "reader@example.com")
        val book = Seed.books.first()
        val now = System.currentTimeMillis() / 1000.0
        (1..7).forEach { backend.state.readerStore.pings += StoredPing(me.id, book.formId, "seg-${book.formId}", it, null, null, now - 60 * (7 - it), "s1", null) }
        store.dispatch(AuthRequests.AuthenticatePassword("reader", "password1"))
        waitUntil { store.state.auth.userId == me.id }
        val activity = launchApp()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.MY_STATS.menuItemId
        waitUntil { visibleTexts(activity.window.decorView).any { it.startsWith("7") } }
    }
}
