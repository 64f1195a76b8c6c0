/*
 * Tests the social feed on the home tab, on profiles and on item screens: posting, commenting,
 * pinning, privacy changes, editing and reporting. Posts and comments are seeded straight into the
 * stub backend's feed store, and the tests check their effects there. Row actions go through
 * tapMenu, which opens a row's popup menu and taps one entry, and rescope, which opens a row's
 * privacy picker. Both find the row by climbing up from a visible text that contains a given
 * string. find and listIn search view trees depth first for these lookups.
 */
package com.garvira.android.feed

import android.app.Activity
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyViewHolder
import com.airbnb.epoxy.ModelGroupHolder
import com.garvira.android.R
import com.garvira.android.components.FeedItemCellModel
import com.garvira.android.components.FormField
import com.garvira.android.extensions.navController
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.extensions.openUser
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.testing.AppTest
import com.garvira.android.testing.visibleTexts
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.server.StoredComment
import stubs.server.StoredFeedItem
import stubs.server.StoredUser
import stubs.server.feedStore

/** A tall screen, so that a feed's rows below a profile or an item are laid out. */
@Config(qualifiers = "h2000dp")
class FeedTest : AppTest() {


    /**
     * Builds a text post from nextId, read then incremented, so 0 gives "activity-0". The post is
     * written to the user's own "users" target, visible to EVERYBODY and timed in fractional epoch
     * seconds. It is then put in the items map, where the app fetches it.
     */
    private fun post(user: StoredUser, text: String) =
        StoredFeedItem("activity-${backend.state.feedStore.nextId++}", user.id, "users", user.id,
            mapOf("kind" to "text", "value" to listOf(mapOf("text" to text))), "EVERYBODY", System.currentTimeMillis() / 1000.0)
            .also { backend.state.feedStore.items[it.id] = it }

    /**
     * Polls until a visible view contains text, then searches again to return it.
     */
    private fun Activity.waitForText(text: String): View {
        waitUntil { find(window.decorView, text) != null }
        return find(window.decorView, text)!!
    }

    /**
     * Depth-first search that matches by substring rather than equality. A view that is not
     * VISIBLE prunes its whole subtree.
     */
    private fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is android.widget.TextView && text in view.text.toString() -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Opens the popup menu of the row holding [text] (its button [menuId]) and taps [itemId], once the row offers it. */
    private fun Activity.tapMenu(text: String, menuId: Int, itemId: Int) {
        // Set inside the polled lambda so the final click can use them after the wait.
        lateinit var list: ListView
        var position = -1
        waitUntil {
            // Every attempt starts again: it finds the row, climbs to the first ancestor that
            // holds menuId, taps that button and idles the main looper so the popup shows.
            var row: View = waitForText(text)
            while (row.findViewById<View>(menuId) == null) row = row.parent as View
            row.findViewById<ImageButton>(menuId).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            list = listIn(popup.contentView)!!
            // The position whose MenuItem has itemId, or -1. When the entry is absent, the popup
            // is dismissed and the lambda returns false, so the next poll reopens it.
            position = (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as MenuItem).itemId == itemId } ?: -1
            (position >= 0).also { if (!it) popup.dismiss() }
        }
        // Clicks the item through the list with a freshly made view, as a tap would. waitForIdle
        // then lets its handler run.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        waitForIdle()
    }

    /** Opens the privacy picker of the row holding [text] and picks [privacy]. */
    private fun TabbarMainActivity.rescope(text: String, privacy: String) {
        var row: View = waitForText(text)
        // Climbs to the row holding X1 and taps it. The picker is taken as the newest fragment,
        // and the view whose text contains privacy is tapped.
        while (row.findViewById<View>(R.id.X1) == null) row = row.parent as View
        row.findViewById<View>(R.id.X1).performClick()
        waitForIdle()
        supportFragmentManager.fragments.last().requireView().let { find(it, privacy)!! }.performClick()
    }

    /**
     * Returns the first ListView found depth first, or null.
     */
    private fun listIn(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }

    /**
     * Launches and drains pending work, so the signed-in screens have settled before a test
     * navigates.
     */
    private fun signedInApp(): TabbarMainActivity = launchApp().also { waitForIdle() }

    @Test
    fun `the home shows the signed-in user's feed from the backend`() {
        val user = signInAs()
        post(user, "Finished the lighthouse chapter")
        val activity = launchApp()
        // Selecting the NEWS item on the bottom bar switches the main screen to the home feed.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.NEWS.menuItemId
        activity.waitForText("Finished the lighthouse chapter")
    }

    @Test
    fun `the home opens again from another tab`() {
        val user = signInAs()
        post(user, "Back on the home")
        val activity = launchApp()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bar.selectedItemId = HomeTab.NEWS.menuItemId
        activity.waitForText("Back on the home")
        // Leaves for MY_STATS and comes back, checking the nav destination each time. The post
        // must show again once the home is reopened.
        bar.selectedItemId = HomeTab.MY_STATS.menuItemId
        waitUntil { activity.navController.currentDestination?.id == R.id.tabMyStats }
        bar.selectedItemId = HomeTab.NEWS.menuItemId
        waitUntil { activity.navController.currentDestination?.id == R.id.tabNews }
        activity.waitForText("Back on the home")
    }

    @Test
    fun `post a text from the home and find it in the feed`() {
        val user = signInAs()
        val activity = launchApp()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = HomeTab.NEWS.menuItemId
        // With no posts, the empty-feed title shows. Tapping the avatar's parent in the list opens
        // the composer.
        waitUntil { activity.findViewById<View>(R.id.noActivityTitle) != null }
        (activity.findViewById<View>(R.id.recyclerView).findViewById<View>(R.id.userAvatar).parent as View).performClick()
        waitForIdle()
        // The composer is the newest child fragment of the main nav host.
        val screen = activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)!!
            .childFragmentManager.fragments.last().requireView()
        screen.findViewById<View>(R.id.inputField).findViewById<EditText>(R.id.editText).setText("Started chapter two")
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.post, 0)
        activity.waitForText("Started chapter two")
        val item = backend.state.feedStore.items.values.single()
        // The post is written by the user to their own "users" target.
        assertEquals(listOf(user.id, "users", user.id), listOf(item.userId, item.endpoint, item.targetId))
    }

    @Test
    fun `a user's activity tab shows their feed`() {
        val user = signInAs()
        post(user, "Salt Islands are next")
        val activity = signedInApp()
        activity.openUser(user.id, UserFragment.UserTab.ACTIVITY)
        activity.waitForText("Salt Islands are next")
    }

    @Test
    fun `open an item, comment on it, edit and delete the comment`() {
        val user = signInAs()
        val item = post(user, "Who else read it?")
        val activity = signedInApp()
        activity.openFeedItem(item.id)
        activity.waitForText("Who else read it?")
        val input = activity.findViewById<View>(R.id.commentInput)
        input.findViewById<EditText>(R.id.editText).setText("Me, twice")
        input.findViewById<View>(R.id.message_input_send_button).performClick()
        activity.waitForText("Me, twice")
        val comments = backend.state.feedStore.comments.values
        // Exactly one comment exists, and it is by the signed-in user.
        assertEquals(listOf(user.id), comments.map { it.userId })

        activity.tapMenu("Me, twice", R.id.cell_comment_menu, R.id.menu_feeds_action_edit)
        // The edit dialog is the newest fragment; its FormField holds the text and its button
        // saves it.
        val dialog = activity.supportFragmentManager.fragments.last().requireView()
        dialog.findViewById<FormField>(R.id.field).input.setText("Me, three times")
        dialog.findViewById<View>(R.id.button).performClick()
        activity.waitForText("Me, three times")

        activity.tapMenu("Me, three times", R.id.cell_comment_menu, R.id.menu_feeds_action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // comments is the live values view of the backend map, so it empties once the comment is
        // removed.
        waitUntil { comments.isEmpty() }
    }

    @Test
    fun `an empty comment is not sent`() {
        val user = signInAs()
        val item = post(user, "Quiet thread")
        val activity = signedInApp()
        activity.openFeedItem(item.id)
        activity.waitForText("Quiet thread")
        activity.findViewById<View>(R.id.commentInput).findViewById<View>(R.id.message_input_send_button).performClick()
        waitForIdle()
        assertTrue(backend.state.feedStore.comments.isEmpty())
    }

    @Test
    fun `pin two posts in turn, unpin, re-scope one to only me, delete it and the other`() {
        val user = signInAs()
        val first = post(user, "First pinned")
        val second = post(user, "Second pinned")
        val activity = signedInApp()
        activity.openUser(user.id, UserFragment.UserTab.ACTIVITY)
        val feed = backend.state.feedStore
        activity.tapMenu("First pinned", R.id.menu, R.id.action_pin)
        // Pins are keyed by "users/<userId>" and hold one item id per profile.
        waitUntil { feed.pins["users/${user.id}"] != null }
        activity.tapMenu("Second pinned", R.id.menu, R.id.action_pin)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { feed.pins["users/${user.id}"] == second.id }
        activity.tapMenu("Second pinned", R.id.menu, R.id.action_unpin)
        // Unpinning removes the key, leaving no pins at all.
        waitUntil { feed.pins.isEmpty() }
        activity.rescope("First pinned", "Only me")
        // Only me is checked as "no longer EVERYBODY", since its stored value is never compared
        // directly.
        waitUntil { first.privacy != "EVERYBODY" }
        activity.waitForText("First pinned")
        // A recycled row is only reused for a row of its view type: a feed row (a model group) and
        // the cell inside it must not share one, or the feed crashes when it lays out a reused cell.
        val rows = rowHolders(activity.window.decorView).filter { it.model is FeedItemCellModel }
        // Guards against the type check below passing with no rows.
        assertTrue(rows.isNotEmpty())
        rows.forEach { group -> (group.holder as ModelGroupHolder).viewHolders.forEach { assertTrue(it.itemViewType != group.itemViewType) } }
        // The re-scoped post keeps its rights: its menu offers Delete at once, with no new load.
        activity.tapMenu("First pinned", R.id.menu, R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { feed.items.keys == setOf(second.id) }
        activity.tapMenu("Second pinned", R.id.menu, R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { feed.items.isEmpty() }
    }

    /**
     * Collects the Epoxy holders of each RecyclerView's direct children. It does not descend
     * further, so the holders nested in a group come from ModelGroupHolder.
     */
    private fun rowHolders(view: View): List<EpoxyViewHolder> = when (view) {
        is RecyclerView -> (0 until view.childCount).mapNotNull { view.getChildViewHolder(view.getChildAt(it)) as? EpoxyViewHolder }
        is ViewGroup -> (0 until view.childCount).flatMap { rowHolders(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun `report another reader's post`() {
        // The post belongs to another user, which gives the signed-in reader the report action.
        val other = backend.state.register("writer", "password1", "writer@example.com")
        val item = post(other, "Buy followers here")
        signInAs()
        val activity = signedInApp()
        activity.openFeedItem(item.id)
        activity.tapMenu("Buy followers here", R.id.menu, R.id.action_report)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.reportDetailsInput)!!.setText("spam link")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { backend.state.feedStore.reports.isNotEmpty() }
        val report = backend.state.feedStore.reports.single()
        // The test picks no reason, so "cyberbullying" is the dialog's selection as it was left.
        // The target is the post's "activities/" path.
        assertEquals(listOf("activities/${item.id}", "cyberbullying", "spam link"), listOf(report.target, report.reason, report.text))
    }

    @Test
    fun `edit a post and re-scope it to friends`() {
        val user = signInAs()
        val item = post(user, "First draft")
        val activity = signedInApp()
        activity.openUser(user.id, UserFragment.UserTab.ACTIVITY)
        activity.tapMenu("First draft", R.id.menu, R.id.action_edit)
        val screen = activity.supportFragmentManager.findFragmentById(R.id.mainNavHostFragment)!!
            .childFragmentManager.fragments.last().requireView()
        screen.findViewById<View>(R.id.inputField).findViewById<EditText>(R.id.editText).setText("Second draft")
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.post, 0)
        // The edit is checked against the stored content map's string form.
        waitUntil { "Second draft" in item.content.toString() }

        activity.rescope("Second draft", "Friends")
        // Friends is stored as FRIENDS.
        waitUntil { item.privacy == "FRIENDS" }
    }

    @Test
    fun `report another reader's comment`() {
        val other = backend.state.register("writer", "password1", "writer@example.com")
        val item = post(other, "Open thread")
        // The comment is by the other user and timed like its post.
        val comment = StoredComment("comment-1", item.id, other.id, mapOf("kind" to "text", "value" to listOf(mapOf("text" to "Cheap essays here"))), item.created)
        backend.state.feedStore.comments[comment.id] = comment
        signInAs()
        val activity = signedInApp()
        activity.openFeedItem(item.id)
        activity.tapMenu("Cheap essays here", R.id.cell_comment_menu, R.id.menu_feeds_action_report)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { backend.state.feedStore.reports.isNotEmpty() }
        // A comment report targets the comment's path nested under its post.
        assertEquals("activities/${item.id}/comments/${comment.id}", backend.state.feedStore.reports.single().target)
    }
}
