/*
 * Library tests seed shelves, reading statuses and uploads into the stubbed backend, then launch
 * the home activity on a chosen bottom tab. They drive shelves, book pages, downloads, shared
 * files and links, and markup rendering through the real views. Texts are read with visibleTexts
 * over a decor view and clicked with clickText, and each step first waits for its text to appear.
 * Platform alerts are reached through ShadowDialog. Dialog fragments are found by walking every
 * fragment manager, since they can sit in child managers. Results are checked in backend state or
 * in the app store.
 */
package com.garvira.android.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.markup.render
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.garvira.android.features.user.activities.UserAddBookActivity
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.appcompat.widget.Toolbar
import com.garvira.android.components.FormField
import com.garvira.android.ui.TextInputDialog
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.garvira.android.R
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.openBook
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.reader.laidOut
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.StoredShelf
import stubs.server.libraryStore

/** A tall screen, so that whole lists are laid out. */
@Config(qualifiers = "h2000dp")
class LibraryTest : AppTest() {

    /**
     * Setting selectedItemId fires the bottom navigation's selection listener, so the tab opens as
     * if tapped.
     */
    private fun myBooks(): TabbarMainActivity = launchApp().also {
        it.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.MY_BOOKS.menuItemId
    }

    /**
     * The id comes from the title's length: Sea stories has 11 characters and gives shelf-11. Two
     * titles of equal length would share an id, and the second would replace the first in the
     * store.
     */
    private fun shelf(userId: String, title: String, vararg forms: String) =
        StoredShelf("shelf-${title.length}", title, userId).also {
            it.forms += forms
            backend.state.libraryStore.shelves[it.id] = it
        }

    private fun texts(activity: TabbarMainActivity) = visibleTexts(activity.window.decorView)

    /**
     * Clicks the positive button of the latest platform dialog. The cast fails if that dialog is
     * not an AlertDialog.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /**
     * The toolbar holding the shelf actions may sit anywhere in the view tree. So every toolbar is
     * collected, and the item is fired on the first one whose menu holds it. first throws when no
     * menu holds the item.
     */
    private fun shelfMenu(activity: TabbarMainActivity, item: Int) {
        // A toolbar is returned alone without searching inside it. Other groups are searched child
        // by child, and leaf views give an empty list.
        fun toolbars(v: View): List<Toolbar> = (v as? Toolbar)?.let(::listOf)
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { toolbars(g.getChildAt(it)) } }.orEmpty()
        toolbars(activity.window.decorView).first { it.menu.findItem(item) != null }.menu.performIdentifierAction(item, 0)
    }

    @Test
    fun `my library lists the backend's shelves with their counts`() {
        val me = signInAs("shelver").id
        // The status shelf is keyed by owner and slug. Two forms are seeded, so its row must show
        // 2.
        backend.state.libraryStore.slugForms[me to "reading"] = mutableListOf("form-lantern", "form-clockmaker")
        shelf(me, "Sea stories", "form-lantern")
        val activity = myBooks()
        waitUntil { texts(activity).containsAll(listOf("Sea stories", "Reading")) }
        val shown = texts(activity)
        // The count is taken as the text right after the Reading label, in the order visibleTexts
        // returns. This relies on the count view following the label in the tree.
        assertEquals("2", shown[shown.indexOf("Reading") + 1])
    }

    @Test
    fun `a shelf opens with its books and a book is removed from it`() {
        val me = signInAs("shelver").id
        val shelf = shelf(me, "Sea stories", "form-lantern", "form-salt-islands")
        val activity = myBooks()
        waitUntil { "Sea stories" in texts(activity) }
        clickText(activity.window.decorView, "Sea stories")
        waitUntil { "by shelver" in texts(activity) }
        shelfMenu(activity, R.id.displayMode)
        waitUntil { texts(activity).containsAll(listOf("The Lantern Keeper's Daughter", "A Voyage to the Salt Islands")) }
        activity.findViewById<View>(R.id.menu_button).performClick()
        // The book's popup menu: its one item, "Remove".
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { v -> v as? ListView ?: (v as ViewGroup).getChildAt(0) as ListView }.performItemClick(null, 0, 0)
        waitUntil { shelf.forms == listOf("form-lantern") }
        // The sort sheet's "Title" row.
        shelfMenu(activity, R.id.sort)
        waitForIdle()
        // The sort sheet is its own window, so the Title row is searched in the latest dialog's
        // decor view, not in the activity.
        clickText(ShadowDialog.getLatestDialog().window!!.decorView.laidOut(), activity.getString(R.string.sorting_title))
        // The chosen sort is checked in the app store, keyed by shelf id.
        waitUntil { store.state.shelves.sortingShelfParams[shelf.id] == ShelvesRequests.SortingShelvesKey.TITLE }
    }

    @Test
    fun `a shelf is created, renamed and deleted, and an empty name is refused`() {
        val me = signInAs("shelver").id
        val activity = myBooks()
        waitUntil { "New shelf" in texts(activity) }
        clickText(activity.window.decorView, "New shelf")
        waitForIdle()
        val dialog = dialogView(activity)
        // Create is clicked with the title untouched, and the backend must still hold no shelves.
        dialog.findViewById<View>(R.id.createButton).performClick()
        assertTrue(backend.state.libraryStore.shelves.isEmpty())
        dialog.findViewById<FormField>(R.id.titleField).input.setText("Winter reads")
        dialog.findViewById<View>(R.id.createButton).performClick()
        waitUntil { "Winter reads" in texts(activity) }
        // single also proves that the one valid creation made exactly one shelf.
        val shelf = backend.state.libraryStore.shelves.values.single()
        clickText(activity.window.decorView, "Winter reads")
        waitUntil { "by shelver" in texts(activity) }
        shelfMenu(activity, R.id.rename)
        waitForIdle()
        (activity.supportFragmentManager.fragments.last() as TextInputDialog).onSubmit?.invoke("Long winter reads")
        waitUntil { shelf.title == "Long winter reads" }
        shelfMenu(activity, R.id.delete)
        // Deleting asks through a platform alert, which is confirmed by its positive button.
        confirm()
        waitUntil { backend.state.libraryStore.shelves.isEmpty() }
    }

    private fun openLantern(): TabbarMainActivity = launchApp().also { activity ->
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.EXPLORE.menuItemId
        waitUntil { "The Lantern Keeper's Daughter" in texts(activity) }
        clickText(activity.window.decorView, "The Lantern Keeper's Daughter")
        // isShown is true only when the view and all its ancestors are visible. The ?. covers the
        // page before the view exists.
        waitUntil { activity.findViewById<View>(R.id.addBookAffordance)?.isShown == true }
    }

    /** The dialog fragments shown, wherever their fragment manager is, the last shown last. */
    private fun dialogFragments(activity: Activity): List<DialogFragment> {
        // Adds each fragment before the fragments in its child manager, so dialogs opened by
        // nested fragments are included.
        fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all((activity as androidx.fragment.app.FragmentActivity).supportFragmentManager).filterIsInstance<DialogFragment>()
    }

    /** The view of the dialog fragment shown last, wherever its fragment manager is. */
    private fun dialogView(activity: TabbarMainActivity): View = dialogFragments(activity).last().requireView()

    @Test
    fun `a book's reading status shows on its page and is changed there`() {
        val me = signInAs("shelver").id
        // The book starts on the reading shelf, so its page's control shows the short reading
        // label.
        backend.state.libraryStore.slugForms[me to "reading"] = mutableListOf("form-lantern")
        val activity = openLantern()
        val affordance = activity.findViewById<View>(R.id.addBookAffordance)
        waitUntil { activity.getString(R.string.status_reading_short) in visibleTexts(affordance) }
        clickText(affordance, activity.getString(R.string.status_reading_short))
        waitForIdle()
        clickText(dialogView(activity), activity.getString(R.string.status_wants_to_read_long))
        // The wants-to-read slug list must hold exactly this form after the option is picked.
        waitUntil { backend.state.libraryStore.slugForms[me to "wants-to-read"] == listOf("form-lantern") }
        // The selector's "New shelf" row lists my own shelves; one is picked.
        val sea = shelf(me, "Sea stories")
        // The control now shows the wants-to-read label, which confirms that the earlier change
        // reached the page.
        clickText(affordance, activity.getString(R.string.status_wants_to_read_short))
        waitForIdle()
        clickText(dialogView(activity), activity.getString(R.string.new_shelf))
        waitForIdle()
        clickText(dialogView(activity).laidOut(), "Sea stories")
        waitUntil { sea.forms == listOf("form-lantern") }
    }

    @Test
    fun `a book downloaded from its page's menu is listed in the downloaded books until its files are gone`() {
        signInAs("shelver")
        val activity = openLantern()
        activity.findViewById<View>(R.id.action_more).performClick()
        waitForIdle()
        clickText(dialogView(activity), "Download")
        // == true treats a null download state as not downloaded.
        waitUntil { store.state.isFormFullyDownloaded("form-lantern") == true }
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.MORE.menuItemId
        waitUntil { "Downloaded books" in texts(activity) }
        clickText(activity.window.decorView, "Downloaded books")
        waitUntil { "The Lantern Keeper's Daughter" in texts(activity) }
        // Opened again once its files are gone, the screen refreshes the download states from the files.
        AssetsService.formDir("form-lantern").deleteRecursively()
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { "Downloaded books" in texts(activity) }
        clickText(activity.window.decorView, "Downloaded books")
        // != true accepts both false and null as no longer downloaded.
        waitUntil { store.state.isFormFullyDownloaded("form-lantern") != true }
    }

    @Test
    fun `a book found by search is added to the shelf`() {
        val me = signInAs("shelver").id
        val shelf = shelf(me, "Sea stories")
        val activity = myBooks()
        waitUntil { "Sea stories" in texts(activity) }
        clickText(activity.window.decorView, "Sea stories")
        waitUntil { "by shelver" in texts(activity) }
        activity.findViewById<View>(R.id.fab).performClick()
        // Robolectric records started activities instead of running them, so the search activity
        // is built from the intent the fab started.
        val search = Robolectric.buildActivity(UserAddBookActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        search.getSearchView().setQuery("clockmaker", false)
        // The main looper's clock is moved 300 ms ahead, so delayed work queued by the query
        // change runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { "The Clockmaker's Almanac" in visibleTexts(search.window.decorView) }
        clickText(search.window.decorView, "The Clockmaker's Almanac")
        waitUntil { shelf.forms == listOf("form-clockmaker") }
    }

    /** The activity that the system picks for [intent], started with it. */
    private fun startResolved(intent: Intent): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The package manager picks the activity as the system would. The !! fails the test when
        // no activity in the app matches the intent.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        // setClassName makes the intent explicit for the resolved class, so the built activity
        // receives that intent.
        return Robolectric.buildActivity(Class.forName(target) as Class<Activity>, intent.setClassName(app, target)).setup().get()
    }

    @Test
    fun `an EPUB opened from another app is uploaded as a book of the user`() {
        val me = signInAs("shelver").id
        val epub = File(RuntimeEnvironment.getApplication().cacheDir, "tides.epub")
        // A minimal EPUB: an OPF package with only a title, and one XHTML chapter holding one
        // paragraph.
        ZipOutputStream(epub.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("OEBPS/content.opf"))
            zip.write("<package><metadata><dc:title>Tide Tables</dc:title></metadata></package>".toByteArray())
            zip.putNextEntry(ZipEntry("OEBPS/one.xhtml"))
            zip.write("<html><body><p>High water at noon.</p></body></html>".toByteArray())
        }
        // Viewing the file with the EPUB MIME type starts whichever app activity handles that
        // type.
        startResolved(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(epub), "application/epub+zip"))
        waitUntil { backend.state.books.values.any { it.title == "Tide Tables" } }
        val form = backend.state.books.values.single { it.title == "Tide Tables" }
        // The single chapter must yield the paragraph text alone, without its tags.
        assertEquals(listOf("High water at noon."), form.chapters.single().paragraphs)
        // The upload is recorded for the signed-in user under the uploaded slug.
        assertEquals(me to "uploaded", backend.state.libraryStore.uploads[form.formId])
        // The app's auth state settles first: a later auth change rebuilds the graph at home, closing the book.
        val activity = launchApp().also { waitForIdle(); it.openBook(form.formId) }
        waitUntil { activity.findViewById<View>(R.id.edit_button_book_title)?.isShown == true }
        activity.findViewById<View>(R.id.edit_button_book_title).performClick(); waitForIdle()
        (dialogFragments(activity).last() as TextInputDialog).onSubmit?.invoke("Tide Tables, 1890")
        // The new title must show in the UI and also be stored on the backend book.
        waitUntil { "Tide Tables, 1890" in texts(activity) && backend.state.books[form.formId]?.title == "Tide Tables, 1890" }
    }

    @Test
    fun `a link shared from another app is saved as an article`() {
        val me = signInAs("shelver").id
        // The shared text puts words before the link, so only the link is kept.
        val sheet = startResolved(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth reading https://example.org/essays/tides"))
        waitUntil { backend.state.libraryStore.uploads.isNotEmpty() }
        val (formId, upload) = backend.state.libraryStore.uploads.entries.single().toPair()
        assertEquals(me to "uploaded-articles", upload)
        // The article's title is the link's host and path, without the scheme.
        assertEquals("example.org/essays/tides", backend.state.books.getValue(formId).title)
        // The upload confirmation is a dialog fragment of the share activity itself.
        waitUntil { sheet.getString(R.string.share_uploaded_title) in visibleTexts(dialogFragments(sheet).last().requireView()) }
    }

    @Test
    fun `a markup tag without a known name or argument stays as text and the rendering ends`() {
        var rendered: CharSequence? = null
        // Rendering runs on a daemon thread joined for at most 10,000 ms. A render that never ends
        // leaves rendered null and fails the check below instead of hanging the run.
        thread(isDaemon = true) { rendered = "Lanternhouse {{Press}}, {{emoji}} and {{style}}".render(null) }.join(10_000)
        // Unknown tag names and argument-less tags come back unchanged in the output.
        assertEquals("Lanternhouse {{Press}}, {{emoji}} and {{style}}", rendered?.toString())
    }
}
