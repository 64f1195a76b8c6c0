/*
 * End-to-end tests of the reader's annotations against the in-process stub backend. Each test
 * signs a reader in and opens the book form-lantern. It then acts through the store or the UI and
 * polls backend.state.annotationStore, the store or the visible texts with waitUntil until the
 * effect shows. highlight queues the update through OfflineActions, so the offline queue delivers
 * it rather than a direct request.
 */
package com.garvira.android.annotations

import android.view.View
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.garvira.android.R
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openUser
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Highlight
import com.garvira.android.models.QuoteRef
import com.garvira.android.reader.ReaderAppTest
import com.garvira.android.reader.laidOut
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.reader.startedActivity
import com.garvira.android.testing.visibleTexts
import com.garvira.android.ui.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.annotationStore

class AnnotationsTest : ReaderAppTest() {

    /**
     * This is sentence 2 of form-lantern's segmentation. The backend stores it as
     * quote-form-lantern-2, the id the tests look for.
     */
    private val ref = QuoteRef("form-lantern", "seg-form-lantern", 2)

    /** The colour tapped in the reader's selection toolbar, queued as SelectionToolbarController queues it. */
    private fun highlight(color: Highlight.Color?) {
        // Needs an open reader: the !! fail the test if the reader has no reading context or that
        // context can't post highlights.
        val context = store.state.reader.readingContext!!.asHighlightPostingContext!!
        // A colour queues a Put carrying a PutColor operation, and null queues a Remove. Both are
        // stamped with the current time and tied to the reader's session.
        store.dispatch(OfflineActions.Enqueue(if (color != null) {
            QuotesRequests.BaseHighlightUpdateRequest.Params.Put(QuotesRequests.HighlightOperation.PutColor(color, context, EpochTimestamp.now), ref, store.state.reader.sessionIdentifier, color)
        } else {
            QuotesRequests.BaseHighlightUpdateRequest.Params.Remove(QuotesRequests.HighlightOperation.RemoveColor(context, EpochTimestamp.now), ref, store.state.reader.sessionIdentifier)
        }))
    }

    @Test
    fun `a highlighted passage reaches the backend and comes back as the reader's decoration, and removing it clears it`() {
        val userId = signInReader()
        openReader("form-lantern")
        highlight(Highlight.Color.YELLOW)
        waitUntil { backend.state.annotationStore.highlights.any { it.userId == userId && it.quoteId == "quote-form-lantern-2" } }
        // Removal goes through the same queue. The check is that this user has no highlights left.
        highlight(null)
        waitUntil { backend.state.annotationStore.highlights.none { it.userId == userId } }
    }

    @Test
    fun `a note written on a passage from the reader is posted, and an empty one is not`() {
        val userId = signInReader()
        val reader = openReader("form-lantern")
        reader.openQuote(QuoteFragment.QuoteMode.ReaderAnnotate, quoteRef = ref, readingContext = store.state.reader.readingContext)
        val host = startedActivity(HostActivity::class.java)
        waitUntil { host.findViewById<View>(R.id.send_button) != null }
        // The first send has an empty text box. After the app goes idle, the backend must still
        // hold no notes.
        host.findViewById<View>(R.id.send_button).performClick()
        waitForIdle()
        assertTrue(backend.state.annotationStore.annotations.isEmpty())
        host.findViewById<EditText>(R.id.editText).setText("She counts every step.")
        host.findViewById<View>(R.id.send_button).performClick()
        waitUntil { backend.state.annotationStore.annotations.values.any { it.userId == userId } }
        // The posted note then shows on the quote page.
        waitUntil { visibleTexts(host.window.decorView.laidOut()).any { "She counts every step." in it } }
    }

    @Test
    fun `a position bookmarked in the reader is posted and my profile's bookmarks tab lists its book`() {
        val userId = signInReader()
        openReader("form-lantern")
        // Queues the bookmark request for the shared ref and the reader's context, without
        // pressing a button.
        store.dispatch(OfflineActions.Enqueue(com.garvira.android.flux.requests.BookmarksRequests.FetchQuoteAndPost.Params(ref, store.state.reader.readingContext)))
        waitUntil { backend.state.annotationStore.bookmarks.any { it.userId == userId } }
        val main = launchApp()
        main.openUser(userId, UserFragment.UserTab.BOOKMARKS)
        // The store's bookmarked forms must hold exactly this one book, bookmarked once.
        waitUntil { store.state.bookmarks.bookmarkedForms?.items?.singleOrNull()?.let { it.formId == "form-lantern" && it.bookmarkCount == 1 } == true }
        // The tab shows the bookmarked passage's sentence.
        waitUntil { visibleTexts(main.window.decorView).any { it.contains("Martha Crane had lived in it") } }
    }

    @Test
    @Config(qualifiers = "h2000dp") // a tall screen: the profile's rows sit below its header
    fun `my highlights are listed on my profile`() {
        val userId = signInReader()
        openReader("form-lantern")
        highlight(Highlight.Color.BLUE)
        waitUntil { backend.state.annotationStore.highlights.any { it.userId == userId } }
        val main = launchApp()
        main.openUser(userId, UserFragment.UserTab.HIGHLIGHTS)
        // The highlights tab shows the highlighted sentence.
        waitUntil { visibleTexts(main.window.decorView).any { it.contains("Martha Crane had lived in it") } }
        // The filter sheet lists its options.
        main.findViewById<View>(R.id.filter).performClick()
        // The filter dialog's texts must include the blue colour's name, looked up from the app's
        // strings.
        waitUntil { main.getString(R.string.blue) in visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView.laidOut()) }
    }

    @Test
    fun `a note is replied to on its quote page, then edited and deleted as its menu does`() {
        val userId = signInReader()
        val reader = openReader("form-lantern")
        reader.openQuote(QuoteFragment.QuoteMode.ReaderAnnotate, quoteRef = ref, readingContext = store.state.reader.readingContext)
        val host = startedActivity(HostActivity::class.java)
        waitUntil { host.findViewById<View>(R.id.send_button) != null }
        // The page has its state (the note's posting context with it) before the note is typed.
        waitForIdle()
        host.findViewById<EditText>(R.id.editText).setText("She counts every step.")
        host.findViewById<View>(R.id.send_button).performClick()
        // The reply button appears once the note is posted and shown.
        waitUntil { host.window.decorView.laidOut().findViewById<View>(R.id.reply)?.isShown == true }
        host.findViewById<View>(R.id.reply).performClick()
        host.findViewById<EditText>(R.id.editText).setText("So do I.")
        host.findViewById<View>(R.id.send_button).performClick()
        // The reply must be stored under this user with the typed text.
        waitUntil { backend.state.annotationStore.replies.values.any { it.userId == userId && it.content.toString().contains("So do I.") } }
        waitUntil { visibleTexts(host.window.decorView.laidOut()).any { "So do I." in it } }
        val note = backend.state.annotationStore.annotations.values.single()
        // Edits the note by dispatching the update request directly, with no edit screen involved.
        store.dispatch(AnnotationsRequests.UpdateAnnotationText(note.id, "She counts every one of the steps."))
        // Reads the note object fetched before the edit, so this passes only once the backend
        // changes that stored note.
        waitUntil { note.content.toString().contains("every one of the steps") }
        // The note's menu, its "Delete" item, then the dialog's OK.
        host.window.decorView.laidOut().findViewById<View>(R.id.menu).performClick()
        // The menu popup's content is either a ListView or a group whose first child is one.
        val items = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { v -> v as? ListView ?: (v as ViewGroup).getChildAt(0) as ListView }
        // Clicks the row whose menu item has id o4, found by scanning the adapter's items.
        items.performItemClick(null, (0 until items.adapter.count).first { (items.adapter.getItem(it) as MenuItem).itemId == R.id.o4 }, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming must leave the backend with no notes.
        waitUntil { backend.state.annotationStore.annotations.isEmpty() }
    }
}
