/*
 * Drives read-alouds through the UI. One test opens a read-aloud that another user recorded and
 * posts a reply to it. The other records a passage from the reader and publishes it. Backend state
 * is seeded directly, and screens are worked by clicks on view ids. Each step waits for the next
 * fragment or view before it touches it. Fragments are found by walking every fragment manager in
 * the activity, and success is judged on the backend's stores.
 */
package com.garvira.android.audio

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.garvira.android.R
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import com.garvira.android.ui.InputFieldWithReactions
import com.garvira.android.ui.UserContentInputDialogFragment
import android.Manifest
import android.widget.Button
import app.core.AppConfig
import com.garvira.android.components.FormField
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.models.ReaderPosition
import com.garvira.android.features.readaloud.ReadAloudPanelFragment
import com.garvira.android.reader.startedActivity
import com.garvira.android.ui.TextInputDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.server.Audience
import stubs.server.BookText
import stubs.server.StoredQuote
import stubs.server.StoredReadAloud
import stubs.server.StoredUser
import stubs.server.annotationStore
import stubs.server.quoteBook
import stubs.server.readAloudStore

class ReadAloudTest : AppTest() {


    private fun texts(activity: Activity) = visibleTexts(activity.window.decorView)

    /**
     * Walks the fragment tree depth first, each fragment before its children, so that fragments
     * nested inside other fragments are found too.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /**
     * Returns the first fragment of type T that has a view; one without a view yet is skipped, so
     * a waitUntil on it ends only once it can be clicked.
     */
    private inline fun <reified T : Fragment> find(activity: FragmentActivity): T? =
        fragments(activity.supportFragmentManager).filterIsInstance<T>().firstOrNull { it.view != null }

    /** A read-aloud that another reader recorded of the first sentence of "The Lantern Keeper's Daughter". */
    private fun recordedReadAloud(): StoredReadAloud {
        // The author is a separate account, so the read-aloud belongs to someone other than the
        // user who signs in later.
        val author = backend.state.register("narrator", "password1", "narrator@example.com")
        // The quote is tied to the segmentation id that BookText derives from the stored book.
        val segmentation = BookText(backend.state.books.getValue("form-lantern")).segmentationId
        backend.state.quoteBook.quotes["quote-1"] = StoredQuote("quote-1", "form-lantern", segmentation, 1, "The lamp was lit.")
        backend.state.annotationStore.uploads["upload-1"] = ByteArray(8000)
        // The timestamp is the current time in seconds, as a Double; the record is stored under
        // its own id before it is returned.
        return StoredReadAloud("readaloud-1", author.id, "form-lantern", "quote-1", "quote-1", "The first night", "upload-1", "en",
            System.currentTimeMillis() / 1000.0, Audience("EVERYBODY", emptySet(), null, null))
            .also { backend.state.readAloudStore.readAlouds[it.id] = it }
    }

    @Test
    fun `a read-aloud opens with its title and a reply posted to it reaches the backend and the list`() {
        val readAloud = recordedReadAloud()
        // Every media file is reported as 4000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_000, 0) }
        val user = signInAs("listener")
        val activity = launchApp()
        activity.openReadAloud(readAloud.id, null)
        waitUntil { texts(activity).contains("The first night") }
        activity.findViewById<View>(R.id.reply).performClick()
        // The reply button opens the input as a dialog fragment, which the test waits for until it
        // has a view.
        waitUntil { find<UserContentInputDialogFragment>(activity) != null }
        val input = find<UserContentInputDialogFragment>(activity)!!
        input.requireView().findViewById<InputFieldWithReactions>(R.id.inputField).text = "Lovely reading"
        input.requireView().findViewById<View>(R.id.submitButton).performClick()
        waitUntil { backend.state.readAloudStore.replies.isNotEmpty() }
        val reply = backend.state.readAloudStore.replies.values.single()
        assertEquals(user.id, reply.userId)
        // The reply's content is stored as a list of text parts under the key value, so one typed
        // line arrives as a one-element list.
        assertEquals(listOf(mapOf("text" to "Lovely reading")), reply.content["value"])
        // The confirmation appears only after the backend has the reply, so the test waits a
        // second time.
        waitUntil { texts(activity).contains("Reply posted") }
    }

    @Test
    fun `a passage recorded from the reader is uploaded and published as a read-aloud`() {
        val user = signInAs("narrator")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4_000, 0) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ReaderActivity.open(RuntimeEnvironment.getApplication(), "form-lantern", ReaderPosition.Sentence(2, ReaderPosition.Source.Navigation))
        val reader = startedActivity(ReaderActivity::class.java)
        // The toolbar action is used only once the reader's segmentation id is in the state and
        // the looper is idle.
        waitUntil { store.state.reader.segmentationId != null }
        waitForIdle()
        reader.themableToolbar.menu.performIdentifierAction(R.id.action_read_aloud, 0)
        waitUntil { find<ReadAloudPanelFragment>(reader) != null }
        find<ReadAloudPanelFragment>(reader)!!.requireView().findViewById<View>(R.id.recordButton).performClick()
        // A click listener on the recording layout shows that the next tap on it will be handled.
        waitUntil { reader.findViewById<View>(R.id.recordingLayout)?.hasOnClickListeners() == true }
        // Robolectric's recorder writes nothing: the microphone's bytes are written here.
        File(AppConfig.cacheDirectory, "audioFile.mp3").writeBytes(ByteArray(4000) { it.toByte() })
        // The tap comes after the file is written, so whatever the app reads from that file next
        // has content.
        reader.findViewById<View>(R.id.recordingLayout).performClick()
        waitUntil { reader.findViewById<View>(R.id.record_button)?.hasOnClickListeners() == true }
        reader.findViewById<View>(R.id.record_button).performClick()
        waitUntil { find<TextInputDialog>(reader) != null }
        val dialog = find<TextInputDialog>(reader)!!.requireView()
        // The title typed here is the one that the final wait looks for on the backend.
        dialog.findViewById<FormField>(R.id.field).input.setText("The first night")
        dialog.findViewById<Button>(R.id.button).performClick()
        // Publishing is complete once the backend holds a read-aloud by this user with this title.
        waitUntil { backend.state.readAloudStore.readAlouds.values.any { it.userId == user.id && it.title == "The first night" } }
    }
}
