/*
 * Checks reading statistics: a reader gets reading pings for one seeded book on the backend, and
 * the app's statistics tab and home daily goal are read back. The tall screen lets whole lists lay
 * out, so their texts can be found.
 */
package com.garvira.android.stats

import android.os.SystemClock
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.social.SignedInTest
import com.garvira.android.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.Seed
import stubs.server.StoredPing
import stubs.server.StoredUser
import stubs.server.readerStore
import stubs.server.statsStore

@Config(qualifiers = "h2000dp")
class StatsTest : SignedInTest() {

    /** Signs a reader in who has read [pages] pages of a seeded book today. */
    private fun readerWhoReadToday(pages: Int, setUp: (StoredUser) -> Unit = {}) = account("reader", "Rita", "Page").also { me ->
        setUp(me)
        val book = Seed.books.first()
        val now = System.currentTimeMillis() / 1000.0
        (1..pages).forEach { backend.state.readerStore.pings += StoredPing(me.id, book.formId, "seg-${book.formId}", it, null, null, now - 60 * (pages - it), "s1", null) }
        signIn(me)
    }

    @Test
    fun `pages read today show on the statistics tab`() {
        readerWhoReadToday(7)
        val activity = launchApp()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.MY_STATS.menuItemId
        // Matches texts that start with the count, since the number can share its view with other
        // words.
        waitUntil { visibleTexts(activity.window.decorView).any { it.startsWith("7") } }
    }

    @Test
    fun `a daily goal lowered on the home is reached, and its success shows once`() {
        // The goal of 10 is above the 7 pages read, so lowering it to 5 is what makes it reached.
        val me = readerWhoReadToday(7) { backend.state.statsStore.pageObjectives[it.id] = 10 }
        // Android's clock under Robolectric starts in 1970, where "today" would hold for the unset time of the last success.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val activity = launchApp()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.NEWS.menuItemId
        tapId(R.id.dailyGoalEditButton)
        (find { it.id == R.id.recylerView } as RecyclerView).scrollToPosition(0)
        tap("5 pages")
        waitUntil { backend.state.statsStore.pageObjectives[me.id] == 5 }
        waitUntil { find { it.id == R.id.shareRoot } != null }
        tapId(R.id.backButton)
        // After a fresh launch the success screen must not show again, since it was already shown
        // for this goal.
        launchApp()
        waitForIdle()
        assertNull(find { it.id == R.id.shareRoot })
    }
}
