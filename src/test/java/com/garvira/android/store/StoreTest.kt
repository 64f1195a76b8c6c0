/*
 * Checks the bookstore tab against the backend's seeded catalogue: opening stores and book pages,
 * author pages, search, book requests and ratings. Each test starts from bookstore(), which
 * selects the explore tab and waits for its content; tests that need a session sign in first. Taps
 * go through clickText, and results are read either from the visible texts or from the backend's
 * book store records.
 */
package com.garvira.android.store

import android.os.Looper
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.states.HomeTab
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.garvira.android.extensions.openBook
import com.garvira.android.features.book.BookMenuBottomSheetFragment
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.R
import com.garvira.android.library.clickText
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubs.server.addSchool
import stubs.server.bookStore
import stubs.server.membersOf

/** A tall screen, so that whole lists are laid out. */
@Config(qualifiers = "h2000dp")
class StoreTest : AppTest() {

    /**
     * Collects the visible texts under the activity's whole window.
     */
    private fun texts(activity: TabbarMainActivity) = visibleTexts(activity.window.decorView)

    /**
     * Waits for a section heading, so the store content from the backend is shown before a test
     * taps in it.
     */
    private fun bookstore(): TabbarMainActivity = launchApp().also { activity ->
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.EXPLORE.menuItemId
        waitUntil { "New and notable" in texts(activity) }
    }

    private fun openBook(activity: TabbarMainActivity) {
        clickText(activity.window.decorView, "The Lantern Keeper's Daughter")
        // The page counts as open once its description shows; startsWith accepts the text running
        // on past its opening.
        waitUntil { texts(activity).any { it.startsWith("On a rock at the edge of the sea") } }
    }

    @Test
    fun `the bookstore opens a store of its top bar`() {
        val activity = bookstore()
        clickText(activity.window.decorView, "Classics")
        waitUntil { "By Ada Merriweather" in texts(activity) }
    }

    @Test
    fun `a book page shows the backend's details of the book`() {
        val activity = bookstore()
        openBook(activity)
        // The author's line with life dates confirms the page shows the backend's details.
        waitUntil { texts(activity).any { it.startsWith("Ada Merriweather (1849-1921)") } }
        assertTrue(texts(activity).any { "Publisher: Lanternhouse Press" in it })
        // The book under "More by this author" opens its page.
        fun book() = activity.findViewById<RecyclerView>(R.id.componentRecyclerView)?.let { row -> (0 until row.childCount).map(row::getChildAt).singleOrNull { it.hasOnClickListeners() } }
        waitUntil { book() != null }
        book()!!.performClick()
        waitUntil { "Letters from a Quiet Valley" in texts(activity) }
    }

    @Test
    fun `a book of an author's list is requested`() {
        // Signs in before opening the store, so the request is made for this user.
        val id = signInAs("critic").id
        val activity = bookstore()
        clickText(activity.window.decorView, "Ada Merriweather")
        waitUntil { "Letters from a Quiet Valley" in texts(activity) }
        clickText(activity.window.decorView, "Letters from a Quiet Valley")
        // Tapping a book in the author's list sends a request; the wait looks for one from this
        // user for that form id.
        waitUntil { backend.state.bookStore.formRequests.any { it.userId == id && it.formId == "form-quiet-valley" } }
    }

    @Test
    fun `a student asks for a book from its page's menu, as their school lets them`() {
        // Set before launch, since the flavour is read when the app starts.
        useEducationFlavour()
        val pupil = backend.state.register("pupil", "password1", "pupil@example.com", accountType = "STUDENT")
        // The school has form requests turned on and the pupil is added as a member, which is what
        // enables the request item.
        backend.state.membersOf(backend.state.addSchool("Harbour School", formRequestActivated = true).id) += pupil.id
        store.dispatch(AuthRequests.AuthenticatePassword("pupil", "password1"))
        // Waits until the pupil's school reaches the app's state, because the menu uses it.
        waitUntil { store.state.users.schools[pupil.id] != null }
        val activity = launchApp().also { it.openBook("form-quiet-valley") }
        // Waits for both the more action and the loaded book, so the menu opens for a known book.
        waitUntil { activity.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_more) != null && store.state.forms.objects["form-quiet-valley"] != null }
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_more, 0)
        waitForIdle()
        // The bottom sheet may sit in a child fragment manager, so both levels are searched and
        // the last matching fragment is used.
        val menu = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }.last { it is BookMenuBottomSheetFragment }
        waitUntil { activity.getString(R.string.request_book) in visibleTexts(menu.requireView()) }
        clickText(menu.requireView(), activity.getString(R.string.request_book))
        waitUntil { backend.state.bookStore.formRequests.any { it.userId == pupil.id && it.formId == "form-quiet-valley" } }
        // The app tells the pupil (the snackbar is shown from a background action the requests' counter doesn't see).
        waitUntil { activity.getString(R.string.form_request_sent) in texts(activity) }
    }

    @Test
    fun `a signed-in reader rates a book from its page`() {
        val id = signInAs("critic").id
        val activity = bookstore()
        openBook(activity)
        val bar = activity.findViewById<RatingBar>(R.id.rating_bar)
        bar.rating = 4f
        // The listener is called directly with fromUser set to true, the value a user's touch
        // gives, so the app takes it as the reader's rating.
        bar.onRatingBarChangeListener.onRatingChanged(bar, 4f, true)
        waitUntil { backend.state.bookStore.reviews.values.any { it.userId == id } }
        // single also checks that exactly one review exists.
        assertEquals(4, backend.state.bookStore.reviews.values.single().rating)
    }

    @Test
    fun `an author opens from the bookstore with their books`() {
        val activity = bookstore()
        // The second author of the authors row.
        clickText(activity.window.decorView, "Tobias Fenwick")
        // The handle and a book title together show the author page loaded with their books.
        waitUntil { texts(activity).containsAll(listOf("@tobias-fenwick", "The Clockmaker's Almanac")) }
    }

    @Test
    fun `search finds an author and their book`() {
        val activity = bookstore()
        activity.findViewById<android.view.View>(R.id.tapToSearchButton).performClick()
        waitUntil { activity.findViewById<SearchView>(R.id.search_view) != null }
        activity.findViewById<SearchView>(R.id.search_view).setQuery("fenwick", false)
        // Advances the looper by 300 ms so the search screen's pending search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { texts(activity).containsAll(listOf("Tobias Fenwick", "The Clockmaker's Almanac")) }
    }
}
