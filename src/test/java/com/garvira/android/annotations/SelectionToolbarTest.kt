/*
 * Tests two selection toolbar actions on sentence 2 of form-lantern, each against the stub
 * backend. select puts a sentence selection straight into the store. The voice note test then
 * records, stops and posts through the toolbar's buttons, and the share test sends the quote image
 * to the share sheet.
 */
package com.garvira.android.annotations

import android.Manifest
import android.content.Intent
import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import app.core.AppConfig
import com.garvira.android.R
import com.garvira.android.features.quote.activities.QuoteShareActivity
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.AudioContent
import com.garvira.android.reader.ReaderAppTest
import com.garvira.android.reader.startedActivity
import com.garvira.android.testing.visibleTexts
import com.garvira.gutenberg.CFI
import com.garvira.gutenberg.ContentElement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.annotationStore
import java.io.File

/** The reader's selection toolbar: a voice note and a shared image of the selected sentence. */
class SelectionToolbarTest : ReaderAppTest() {

    /** What a long press on sentence 2 of the first page dispatches (the page's text isn't rendered here). */
    private fun select() {
        val text = "Martha Crane had lived in it for all of her fourteen years."
        // The sentence spans CFI path [2] from offset 0 to the text's length, with index 2 and a
        // single rectangle.
        val sentence = ContentElement.Sentence(null, CFI(listOf(2), 0), CFI(listOf(2), text.length), 2, 0, 0, listOf(RectF(0.1f, 0.1f, 0.9f, 0.2f)), text)
        store.dispatch(ReaderActions.SetSelection(ReaderSelection.Sentence("chapter1.xhtml", sentence, Matrix())))
        store.dispatch(ReaderActions.SetSelectedText(text))
        waitForIdle()
        // Clears the activities started so far, so the share test's next started activity is the
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    @Test
    fun `a voice note recorded on a selected passage is uploaded and posted as a note of its quote`() {
        val userId = signInReader()
        val reader = openReader("form-lantern")
        // Recording needs the microphone permission to be granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        select()
        reader.findViewById<View>(R.id.postAudioButton).performClick()
        // Each step waits until the next control has a click listener, the sign that the previous
        // click was handled.
        waitUntil { reader.findViewById<View>(R.id.record_button)?.hasOnClickListeners() == true }
        reader.findViewById<View>(R.id.record_button).performClick()
        waitUntil { reader.findViewById<View>(R.id.recordingLayout)?.hasOnClickListeners() == true }
        // Robolectric's MediaRecorder records nothing: the microphone's bytes are written for it.
        val recording = File(AppConfig.cacheDirectory, "audioFile.mp3").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // Gives Robolectric's media player a 2000 ms duration for that file, so it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        reader.findViewById<View>(R.id.recordingLayout).performClick()
        // Stopping must leave the content RECORDED with the record button clickable again. Its
        // next click posts the note.
        waitUntil { store.state.audioContent.audioContent?.state == AudioContent.State.RECORDED && reader.findViewById<View>(R.id.record_button)?.hasOnClickListeners() == true }
        reader.findViewById<View>(R.id.record_button).performClick()
        waitUntil { backend.state.annotationStore.annotations.values.any { it.userId == userId && it.quoteId == "quote-form-lantern-2" } }
        // The single upload must hold the 4096 bytes written above.
        assertEquals(4096, backend.state.annotationStore.uploads.values.single().size)
    }

    @Test
    fun `a selected passage is shared as an image, counted, and handed to the share sheet as a JPEG`() {
        signInReader()
        val reader = openReader("form-lantern")
        select()
        reader.findViewById<View>(R.id.shareButton).performClick()
        val share = startedActivity(QuoteShareActivity::class.java)
        // Waits for the sentence and for four backgrounds in the store before sharing.
        waitUntil { visibleTexts(share.window.decorView).any { "Martha Crane had lived in it" in it } && store.state.quotes.backgrounds.size == 4 }
        shadowOf(share).clickMenuItem(R.id.share_quote)
        // The backend must count exactly one share of the quote, summed over its share counts.
        waitUntil { backend.state.annotationStore.shares["quote-form-lantern-2"]?.values?.sum() == 1 }
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent whose type is a JPEG image.
        assertEquals("image/jpeg", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }
}
