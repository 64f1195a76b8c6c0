/*
 * Holds shared reader test helpers and the reader tests themselves. ReaderAppTest signs a reader
 * in and opens ReaderActivity on a book; the top-level functions mark the network validated, build
 * the activity last asked for, lay views out at phone size and click by text. ReaderTest drives
 * the opened reader through toolbar items, panels and the table of contents, then checks
 * store.state.reader, the backend's reader store and view geometry or colours. Robolectric records
 * started activities without running them, so each open is followed by startedActivity, which
 * builds the requested activity from its intent.
 */
package com.garvira.android.reader

import android.widget.TextView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import com.garvira.android.R
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openSearch
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.activities.ReaderTocActivity
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.ReaderPosition
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.readerStore
import java.time.Duration

/** Base of the reader, annotation and dictionary tests: a signed-in reader and the reader opened on a book. */
abstract class ReaderAppTest : AppTest() {
/** Signs a reader in through the app's own sign-in request; returns the user's id. */
protected fun signInReader(): String {
    validatedNetwork()
    // The account accepts the backend's current public terms version at registration.
    val id = backend.state.register("reader1", "password1", "reader1@example.com", acceptedTermsOfUse = backend.state.termsOfUseVersions["public"]).id
    store.dispatch(AuthRequests.AuthenticatePassword("reader1", "password1"))
    waitUntil { store.state.auth.userId == id }
    return id
}

/** Opens the reader on a book as BookmarkCell and the book page do. */
protected fun openReader(formId: String, position: ReaderPosition? = null): ReaderActivity {
    // open only sends an intent; startedActivity builds the activity from it, and the waits return
    // once a segmentation is in the store and the main looper is idle.
    ReaderActivity.open(RuntimeEnvironment.getApplication(), formId, position)
    return startedActivity(ReaderActivity::class.java).also { waitUntil { store.state.reader.segmentationId != null }; waitForIdle() }
}
}

/** The device's network as validated, which the offline queue's WorkManager constraint (CONNECTED) waits for. */
fun validatedNetwork() {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // The capabilities are set on the active network, and callbacks registered earlier are told
    // directly, since setting them alone does not call them.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities) }
}

/** Starts the activity that the app asked to start last. */
fun <T : android.app.Activity> startedActivity(type: Class<T>): T {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    // nextStartedActivity takes the last requested intent; the class-name check fails if a
    // different activity was asked for last.
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}


/** Lays a view out on a phone-sized screen (a bottom sheet's list has no size until then). */
fun View.laidOut(): View = apply {
    // Lays out the root, any view still at zero size, and every RecyclerView. A 0×0 view gets
    // 1080×1920, while a 300×200 RecyclerView is laid out again at 300×200 so its rows bind.
    if (this === rootView || width == 0 || height == 0 || this is androidx.recyclerview.widget.RecyclerView) {
        val (w, h) = if (width == 0 || height == 0) 1080 to 1920 else width to height
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(left, top, left + w, top + h)
    }
    // Recurses only into VISIBLE children, so hidden and gone subtrees keep their sizes.
    if (this is android.view.ViewGroup) (0 until childCount).forEach { getChildAt(it).takeIf { child -> child.visibility == View.VISIBLE }?.laidOut() }
}

fun View.clickText(text: String) {
    // Searches depth-first in child order and returns the first TextView whose trimmed text
    // matches, whether or not it is shown.
    fun find(view: View): View? = when {
        view is android.widget.TextView && view.text?.toString()?.trim() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var target = find(this) ?: throw AssertionError("No \"$text\" in ${visibleTexts(this)}")
    // Climbs to the first ancestor with a click listener; if none is found, the top of the tree is
    // clicked.
    while (!target.hasOnClickListeners() && target.parent is View) target = target.parent as View
    target.performClick()
}

class ReaderTest : ReaderAppTest() {

    /**
     * Invokes the toolbar item as a tap would, then waits for idle so the effects of the tap have
     * run.
     */
    private fun ReaderActivity.clickMenu(id: Int) {
        themableToolbar.menu.performIdentifierAction(id, 0)
        waitForIdle()
    }

    @Test
    fun `the reader opens a book with its segmentation and first chapter from the backend`() {
        signInReader()
        // The book page's read button calls this.
        ReaderActivity.IntentLauncher.open(RuntimeEnvironment.getApplication(), "form-lantern")
        val reader = startedActivity(ReaderActivity::class.java)
        waitUntil { store.state.reader.assets.containsKey("chapter1.xhtml") }
        assertEquals("form-lantern", store.state.reader.formId)
        // The segmentation id is derived from the form id, and its spine lists the book's two
        // chapters in order.
        assertEquals(listOf("chapter1.xhtml", "chapter2.xhtml"), store.state.segmentations.objects["seg-form-lantern"]!!.spine)
        assertTrue(reader.themableToolbar.menu.findItem(R.id.action_search) != null)
        assertTrue(reader.themableToolbar.isShown && reader.findViewById<View>(R.id.app_reader_pager).isShown)
        // The bar sits at the bottom, under the toolbar, and covers neither it nor the pages.
        assertTrue(reader.findViewById<View>(R.id.readerBottomBar).run { top >= reader.themableToolbar.bottom && bottom == (parent as View).height })
    }

    @Test
    fun `the reader pings the backend with the reader's sentence every minute`() {
        val userId = signInReader()
        openReader("form-lantern", ReaderPosition.Sentence(4, ReaderPosition.Source.Navigation))
        // Moves the main looper's clock 61 seconds, so the one-minute ping fires once; single()
        // then requires exactly one ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitUntil { backend.state.readerStore.pings.isNotEmpty() }
        val ping = backend.state.readerStore.pings.single()
        assertEquals(listOf(userId, "form-lantern", 4), listOf(ping.userId, ping.formId, ping.sentenceId))
    }

    @Test
    fun `choosing a reading context in the reader's selector sets it`() {
        signInReader()
        val reader = openReader("form-lantern")
        reader.clickMenu(R.id.action_reading_context)
        // The cast throws if the tag is missing or holds another fragment type.
        val selector = reader.supportFragmentManager.findFragmentByTag("ReadingContextSelector") as com.garvira.android.ui.ReadingContextSelectorFragment
        waitForIdle()
        waitForIdle()
        // The selector's three reading contexts must be loaded before its rows can be tapped.
        waitUntil { store.state.forms.readingContexts["form-lantern"]?.size == 3 }
        // A tap on the sheet's "Friends" row.
        selector.requireView().laidOut().clickText(reader.getString(com.garvira.android.models.PrivacyValue.FRIENDS.labelId))
        waitUntil { store.state.reader.readingContext?.privacyValue == com.garvira.android.models.PrivacyValue.FRIENDS }
    }

    @Test
    fun `searching a word in the book lists its sentences and a result moves the reader there`() {
        signInReader()
        val reader = openReader("form-lantern")
        val item = reader.themableToolbar.menu.findItem(R.id.action_search)
        item.expandActionView()
        (item.actionView as SearchView).setQuery("fog", true)
        val panel = reader.findViewById<View>(R.id.readerSearchPanel)
        waitForIdle()
        waitUntil { visibleTexts(panel).any { "fog" in it } }
        assertTrue(panel.findViewById<TextView>(R.id.searchResultTitle).text.startsWith("In the first week"))
        panel.clickText(visibleTexts(panel).first { it.startsWith("In the first week") })
        // A search result moves the reader to sentence 5 with the Search source, and the query is
        // kept among the recent ones.
        waitUntil { store.state.reader.navigationStack.currentPosition == ReaderPosition.Sentence(5, ReaderPosition.Source.Search) }
        assertTrue("fog" in store.state.reader.search.recentQueries)
    }

    @Test
    fun `a theme chosen in the reader's settings panel is applied to the reader`() {
        signInReader()
        val reader = openReader("form-lantern")
        reader.findViewById<View>(R.id.settingsBtn).performClick()
        waitForIdle()
        reader.findViewById<View>(R.id.sepiaThemeButton).performClick()
        waitUntil { store.state.reader.settings.theme == ReaderTheme.SEPIA }
        // The window's decor background is the first place the theme shows.
        waitUntil { (reader.window.decorView.background as? android.graphics.drawable.ColorDrawable)?.color == reader.getColor(ReaderTheme.SEPIA.backgroundColor) }
        // The bar, the panels and the page are filled with the theme's background, not its text colour.
        val pages = reader.supportFragmentManager.fragments.filterIsInstance<app.reader.asset.ReaderGestureFragment<*>>().mapNotNull { it.view }
        val filled = listOf(R.id.readerBottomBar, R.id.readerSettingsPanel, R.id.readerSearchPanel).map { reader.findViewById<View>(it) } + pages
        // Comparing whole lists shows, on failure, which of the views has the wrong fill.
        assertEquals(filled.map { reader.getColor(ReaderTheme.SEPIA.backgroundColor) }, filled.map { (it.background as android.graphics.drawable.ColorDrawable).color })
    }

    @Test
    fun `a chapter chosen in the table of contents moves the reader there`() {
        signInReader()
        val reader = openReader("form-lantern")
        reader.clickMenu(R.id.action_table_of_contents)
        val toc = startedActivity(ReaderTocActivity::class.java)
        waitUntil { "II. A Ship in the Fog" in visibleTexts(toc.window.decorView) }
        toc.window.decorView.clickText("II. A Ship in the Fog")
        // Choosing a chapter moves the reader to that chapter's asset, and the table of contents
        // then finishes.
        waitUntil { store.state.reader.navigationStack.currentPosition == ReaderPosition.Asset("chapter2.xhtml", ReaderPosition.Source.Navigation) }
        assertTrue(toc.isFinishing)
    }

    @Test
    fun `the reader's settings panel makes the text larger`() {
        signInReader()
        val reader = openReader("form-lantern")
        reader.findViewById<View>(R.id.settingsBtn).performClick()
        waitForIdle()
        // The panel opens at the bottom, under the toolbar.
        assertTrue(reader.findViewById<View>(R.id.readerSettingsPanel).run { isShown && top >= reader.themableToolbar.bottom })
        reader.findViewById<View>(R.id.increaseFontSizeButton).performClick()
        // One tap on the larger-text button takes the font size to BIG.
        waitUntil { store.state.reader.settings.fontSize == com.garvira.android.features.reader.FontSize.BIG }
    }

    @Test
    fun `play starts reading aloud and pause stops it`() {
        signInReader()
        val reader = openReader("form-lantern")
        reader.clickMenu(R.id.action_play_audio)
        val menu = reader.themableToolbar.menu
        assertTrue(menu.findItem(R.id.action_pause_audio).isVisible)
        reader.clickMenu(R.id.action_pause_audio)
        assertTrue(menu.findItem(R.id.action_play_audio).isVisible)
        // assertNotEquals(true, …) checks that the pause item is no longer visible after pausing.
        assertNotEquals(true, menu.findItem(R.id.action_pause_audio).isVisible)
    }

    @Test
    fun `a book without access or sample shows the paywall page`() {
        signInReader()
        val reader = openReader("form-quiet-valley")
        // The paywall is recognised by the simple class name of the book page fragment that the
        // reader shows.
        waitUntil { reader.supportFragmentManager.fragments.any { it.javaClass.simpleName == "FormDetailFragment" } }
    }

    @Test
    fun `a home tab or search asked for in the reader is skipped there`() {
        signInReader()
        val reader = openReader("form-lantern")
        reader.navigateToHomeTab(HomeTab.EXPLORE)
        reader.openSearch()
        waitForIdle()
        // Both requests are ignored inside the reader, which stays open.
        assertFalse(reader.isFinishing)
    }
}
