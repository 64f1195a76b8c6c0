/*
 * Group tests run against the stubbed backend as a signed-in user. Each test seeds groups straight
 * into the backend's group store through the group helper, launches the app and drives the screens
 * by visible text or view ids. It then waits until the stored group, membership or invitation
 * shows the action. Groups are written before launchApp, so the app's first load already finds
 * them. Checks read backend state, so each wait passes only once the app's request for the UI step
 * has reached the store.
 */
package com.garvira.android.groups

import androidx.appcompat.widget.Toolbar
import com.garvira.android.R
import com.garvira.android.extensions.openGroupFragment
import com.garvira.android.extensions.openUser
import com.garvira.android.features.user.fragments.UserFragment.UserTab
import com.garvira.android.social.SignedInTest
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.server.StoredGroup
import stubs.server.StoredUser
import stubs.server.groupStore
import stubs.server.inviteToGroup
import stubs.server.invitations

class GroupsTest : SignedInTest() {

    /**
     * Builds a group owned by the given owner with the given extra members, stores it and returns
     * it. The id comes from the store's size plus one, so the first seeded group is group-1 and
     * the second group-2. Ids stay distinct only while nothing is removed from the store.
     */
    private fun group(owner: StoredUser, name: String, vararg members: StoredUser) =
        StoredGroup("group-${backend.state.groupStore.groups.size + 1}", name, owner.id).also { group ->
            group.members += members.map { it.id }
            backend.state.groupStore.groups[group.id] = group
        }

    @Test
    fun `I create a group from my groups tab and see it listed, and a blank name makes none`() {
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val activity = launchApp()
        activity.openUser(rosa.id, UserTab.GROUPS)
        tap("Create a group")
        // A name of only spaces is submitted first. There is no change to wait for, so the UI is
        // idled and the store must still hold no groups.
        submitText("   ")
        waitForIdle()
        assertEquals(0, backend.state.groupStore.groups.size)
        tap("Create a group")
        submitText("Lamplighters")
        waitShows("Lamplighters")
        // single fails on zero or several groups with this name, so a duplicate creation fails the
        // test as well.
        assertEquals(rosa.id, backend.state.groupStore.groups.values.single { it.name == "Lamplighters" }.owner)
    }

    @Test
    fun `a group in my list opens its screen`() {
        val otto = account("otto", "Otto", "Brandt")
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        // The signed-in user is seeded as a plain member of another account's group, so the group
        // reaches their list through membership, not ownership.
        group(otto, "Salt Readers", rosa)
        val activity = launchApp()
        activity.openUser(rosa.id, UserTab.GROUPS)
        tap("Salt Readers")
        // The title alone would already be on screen in the tapped list row, so the group screen
        // is recognised by its groupName view holding it.
        waitUntil { find { it.id == R.id.groupName && (it as android.widget.TextView).text == "Salt Readers" } != null }
        // Only one member is seeded, yet the count reads 2, so the owner is counted as well.
        waitShows("2 members")
    }

    @Test
    fun `accepting a group invitation makes me a member`() {
        val otto = account("otto", "Otto", "Brandt")
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val group = group(otto, "Salt Readers")
        // The trailing lambda is what puts the invitee into members. It adds the id only if
        // absent, so running it twice still leaves one entry, and the membership wait below
        // depends on it.
        backend.state.inviteToGroup(group.id, otto.id, rosa.id) { if (rosa.id !in group.members) group.members += rosa.id }
        val activity = launchApp()
        activity.openUser(rosa.id, UserTab.GROUPS)
        waitShows("Salt Readers")
        tapId(R.id.acceptButton)
        waitUntil { rosa.id in group.members }
        // After membership changes, the accept button must also leave the screen, so the row has
        // refreshed.
        waitUntil { find { it.id == R.id.acceptButton } == null }
    }

    @Test
    fun `an owner adds a book to the group`() {
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val group = group(rosa, "Salt Readers")
        val activity = launchApp()
        activity.openGroupFragment(group.id)
        waitShows("Salt Readers")
        // The books item is fired on the toolbar's menu through performIdentifierAction instead of
        // being tapped.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.group_books, 0)
        startedActivity()
        tap("Add a book")
        // The search screen is the activity started after the book list, and the query goes into
        // it.
        val search = startedActivity()
        search(search, "lantern")
        tap("by Ada Merriweather")
        // Comparing with a one-element list checks that the book was added, and added only once.
        waitUntil { group.forms == listOf("form-lantern") }
    }

    @Test
    fun `an owner removes a member`() {
        val otto = account("otto", "Otto", "Brandt")
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val group = group(rosa, "Salt Readers", otto)
        launchApp().openGroupFragment(group.id)
        // The member count text leads to the members screen. With the owner and one member it
        // reads 2 members.
        tap("2 members")
        waitShows("Otto Brandt")
        tapId(R.id.menuButton)
        tap("Options")
        // android.R.id.button1 is the positive button of a platform alert dialog, so this confirms
        // the removal.
        tapId(android.R.id.button1)
        waitUntil { otto.id !in group.members }
    }

    @Test
    fun `an owner invites a reader found by search`() {
        val otto = account("otto", "Otto", "Brandt")
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val group = group(rosa, "Salt Readers")
        launchApp().openGroupFragment(group.id)
        // With no seeded members only the owner is counted, so the text is singular.
        tap("1 member")
        tap("Invitations")
        tap("Invite members")
        search(startedActivity(), "Otto")
        tapRow("Otto Brandt")
        // Other invitations may sit in the store, so the match needs both the recipient and a
        // reading_group field naming this group.
        waitUntil { backend.state.invitations.values.any { it.to == otto.id && it.fields["reading_group"] == group.id } }
    }

    @Test
    fun `an owner removes a book from the group`() {
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        // The book is added before launch, so the group's book list opens with one entry.
        val group = group(rosa, "Salt Readers").apply { forms += "form-lantern" }
        val activity = launchApp()
        activity.openGroupFragment(group.id)
        waitShows("Salt Readers")
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.group_books, 0)
        startedActivity()
        tapId(R.id.bookCellActionButton)
        tap("Delete")
        // Delete opens a confirmation, and its Remove choice completes the removal.
        tap("Remove")
        waitUntil { group.forms.isEmpty() }
    }
}
