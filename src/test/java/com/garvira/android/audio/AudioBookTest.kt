/*
 * Follows an audiobook's sample from its book page into the player. The tap on the sample link
 * must start AudioBookActivity. The media service is then created and bound by hand, and the
 * player activity is built from the recorded intent. The test ends when the player shows the first
 * chapter and the store holds the book's segmentation id.
 */
package com.garvira.android.audio

import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.media.MediaBrowserServiceCompat
import com.garvira.android.features.audiobook.AudioBookService
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.android.extensions.openBook
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AudioBookTest : AppTest() {

    /**
     * Flattens a view tree depth first, each view before its children, so first {} below finds the
     * outermost match.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun `an audiobook's sample opens in the player from its book page at its first chapter`() {
        val main = launchApp()
        main.openBook("form-harbour-audio")
        waitUntil { visibleTexts(main.window.decorView).contains("Listen to a sample") }
        views(main.window.decorView).first { it is TextView && it.isShown && it.text.toString() == "Listen to a sample" }.performClick()
        // Robolectric records the started intent instead of launching it, so the player is built
        // from that intent further down.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AudioBookActivity::class.java.name, intent.component!!.className)
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioBookService::class.java).create().get()
        // Any bind to AudioBookService is answered with this created service's binder, which is
        // registered before the player is built.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioBookService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        val player = Robolectric.buildActivity(AudioBookActivity::class.java, intent).setup().get()
        waitUntil { visibleTexts(player.window.decorView).containsAll(listOf("Chapter 1 of 2", "Tales from the Harbour", "1.0x")) }
        assertEquals("seg-form-harbour-audio", store.state.audioBookPlayer.segmentationId)
    }
}
