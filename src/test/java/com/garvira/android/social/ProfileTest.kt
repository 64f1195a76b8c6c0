/*
 * Runs the profile screens end to end: each test registers accounts on the backend, signs in
 * through the app, opens screens with the app's openUser and openBook extensions, taps views by id
 * or text, and then polls the backend's social state until the change arrives. The checks read
 * backend data, so each step waits for its request to land before the next tap. Signing a second
 * account in partway through swaps the app's session while the same activity stays open, so later
 * screens are seen by that other user.
 */
package com.garvira.android.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.appcompat.widget.Toolbar
import com.garvira.android.R
import com.garvira.android.components.user.UserListEpoxyController.UserListType
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openUser
import com.garvira.android.features.user.activities.UserListActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.befriend
import stubs.server.follow
import stubs.server.followingOf
import stubs.server.friendsOf
import stubs.server.pendingFriendRequest
import stubs.server.social

class ProfileTest : SignedInTest() {

    /** The profile the backend holds, as its JSON text (the backend's Gson is not the app's). */
    private fun profile(userId: String) = (backend.state.social.profiles as Map<String, Any>)[userId].toString()

    @Test
    fun `the toolbar avatar opens my own profile, and a user cell another user's`() {
        signIn(account("rosa", "Rosa", "Lind"))
        val otto = account("otto", "Otto", "Brandt")
        // The follow is stored on the backend before launch, so the followers list opened later
        // already holds it.
        backend.state.follow(otto.id, store.state.auth.id!!)
        val activity = launchApp()
        waitForIdle()
        activity.findViewById<android.view.View>(R.id.profileButton).performClick()
        // Both conditions must hold: the name alone would also match another user's profile, and
        // the edit button marks the viewer's own one.
        waitUntil { shows("Rosa Lind") && find { it.id == R.id.editProfileButton } != null }
        UserListActivity.start(activity, store.state.auth.id!!, UserListType.Followers)
        // Robolectric only records the intent, so startedActivity builds the list screen it names.
        startedActivity()
        tapRow("Otto Brandt")
        startedActivity()
        // The other user's profile is recognised by the handle and the follow button, which
        // replaces the edit button seen on one's own profile.
        waitUntil { shows("@otto") && find { it.id == R.id.followButton } != null }
    }

    @Test
    fun `following, unfollowing, and a friend request the other user accepts`() {
        val otto = account("otto", "Otto", "Brandt")
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val activity = launchApp()
        activity.openUser(otto.id)
        tapId(R.id.followButton)
        // The follow request runs off the main thread, so the test polls the backend until the
        // followed id shows up.
        waitUntil { otto.id in backend.state.followingOf(rosa.id) }
        activity.openUser(otto.id) // the screen shows the change when it opens again
        tapId(R.id.unfollowButton)
        waitUntil { otto.id !in backend.state.followingOf(rosa.id) }
        tapId(R.id.addFriendButton)
        waitUntil { backend.state.pendingFriendRequest(rosa.id, otto.id) != null }

        // The same activity now acts as the second account, which receives the pending request.
        signIn(otto)
        activity.openUser(rosa.id)
        tapId(R.id.acceptFriendButton)
        waitUntil { rosa.id in backend.state.friendsOf(otto.id) }
    }

    @Test
    fun `the followers list shows who follows me`() {
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        // account returns the stored user, so the follower is created and the follow is stored on
        // the backend in one step, before the app launches.
        backend.state.follow(account("otto", "Otto", "Brandt").id, rosa.id)
        val activity = launchApp()
        UserListActivity.start(activity, rosa.id, UserListType.Followers)
        startedActivity()
        waitShows("Otto Brandt")
    }

    @Test
    fun `I edit my biography and favourite book, and change my avatar`() {
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        val activity = launchApp()
        activity.openUser(rosa.id)
        tapId(R.id.edit_biography)
        submitText("I read by the sea.")
        // The biography is checked in the backend's profile text, which shows the request arrived,
        // not just that the dialog closed.
        waitUntil { "I read by the sea." in profile(rosa.id) }
        activity.openUser(rosa.id) // the screen shows the change when it opens again
        waitShows("I read by the sea.")

        tapId(R.id.editProfileButton)
        tap("Edit your favorite book")
        val search = startedActivity()
        // Types the query and lets the search screen's pause pass, so results are listed before
        // the tap.
        search(search, "lantern")
        tap("by Ada Merriweather")
        // The chosen book is checked by its form id in the profile text, not by its title.
        waitUntil { "form-lantern" in profile(rosa.id) }

        tapId(R.id.userImageEditButton)
        tap("Take a picture")
        val picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // No camera screen runs: the activity's last started-for-result intent is answered
        // directly, with a 40 by 40 red bitmap in the "data" extra.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("data", picture))
        // The backend's image store shows the upload arrived; the next wait shows that the app's
        // own cached user took in the new image too.
        waitUntil { backend.state.social.images[rosa.id] != null }
        waitUntil { store.state.users.objects[rosa.id]?.image != null }

        for (formId in listOf("form-quiet-valley", "form-clockmaker")) { // two books pinned from their pages both stay
            activity.openBook(formId)
            // Book pages load asynchronously, so the loop waits for the toolbar whose menu holds
            // the more action before opening that menu.
            waitUntil { find { it is Toolbar && it.menu.findItem(R.id.action_more) != null } != null }
            (find { it is Toolbar && it.menu.findItem(R.id.action_more) != null } as Toolbar).menu.performIdentifierAction(R.id.action_more, 0)
            tap(activity.getString(R.string.pin))
            waitUntil { formId in profile(rosa.id) }
        }
        // Checked once both pins are done, to show the second pin did not replace the first.
        assertTrue("form-quiet-valley" in profile(rosa.id))
    }

    @Test
    fun `making my friends list private hides it from others`() {
        val otto = account("otto", "Otto", "Brandt")
        val rosa = signIn(account("rosa", "Rosa", "Lind"))
        backend.state.befriend(rosa.id, otto.id)
        val activity = launchApp()
        activity.openUser(rosa.id)
        tapId(R.id.editProfileButton)
        tap("Edit your privacy settings")
        startedActivity()
        tap("Friends")
        tap("Only me")
        // Choosing "Only me" for friends is stored per user as the string "ME".
        waitUntil { backend.state.social.friendsPrivacy[rosa.id] == "ME" }

        signIn(otto)
        UserListActivity.start(activity, rosa.id, UserListType.Friends)
        startedActivity()
        // Waiting for idle lets the friends list request finish, so the missing name shows the
        // loaded list and not one still loading.
        waitForIdle()
        assertTrue(!shows("Otto Brandt"))
    }
}
