/*
 * Drives one bookmark from the audiobook player end to end. The book page's sample button starts
 * playback, and a real AudioBookService is bound by hand. The toolbar's bookmark action must then
 * store a bookmark on the quote being read.
 */
package com.garvira.android.annotations

import android.content.ComponentName
import android.content.Intent
import androidx.appcompat.widget.Toolbar
import androidx.media.MediaBrowserServiceCompat
import com.garvira.android.R
import com.garvira.android.extensions.openBook
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.audiobook.AudioBookService
import com.garvira.android.reader.ReaderAppTest
import com.garvira.android.reader.clickText
import com.garvira.android.reader.startedActivity
import com.garvira.android.testing.visibleTexts
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.annotationStore

/** The audiobook player's bookmark button. */
class AudioBookmarkTest : ReaderAppTest() {

    @Test
    fun `a position bookmarked from the audiobook player is posted on the quote said there`() {
        val userId = signInReader()
        val main = launchApp()
        main.openBook("form-harbour-audio")
        waitUntil { visibleTexts(main.window.decorView).contains("Listen to a sample") }
        main.window.decorView.clickText("Listen to a sample")
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioBookService::class.java).create().get()
        // Robolectric doesn't start services for bindService. This registers the built service's
        // binder for its component, so the player's bind receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioBookService::class.java), service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        val player = startedActivity(AudioBookActivity::class.java)
        // The bookmark is tried only after the player's state has a segmentation and the main
        // looper is idle.
        waitUntil { store.state.audioBookPlayer.segmentationId != null }
        waitForIdle()
        player.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_bookmark, 0)
        // The bookmark must land on sentence 1's quote for this user.
        waitUntil { backend.state.annotationStore.bookmarks.any { it.userId == userId && it.quoteId == "quote-form-harbour-audio-1" } }
    }
}
