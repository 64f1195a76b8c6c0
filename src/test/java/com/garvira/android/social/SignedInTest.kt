/*
 * Helpers that act on the app the way a user would: accounts are made on the backend and signed in
 * through the app's store, and views are searched across every open window, so dialogs and popups
 * count. Each tap helper waits until its target is visible, clicks it and then waits for the app
 * to go idle, so tests can chain taps without extra waits. startedActivity builds the activity
 * that the last recorded intent names, because Robolectric records started intents but does not
 * launch them.
 */
package com.garvira.android.social

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import java.time.Duration
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.testing.AppTest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StoredUser

/** Tests of screens a signed-in reader uses: accounts, the app's own sign-in, taps on what shows. */
abstract class SignedInTest : AppTest() {

    /** An account that has accepted the current terms of use (else the app opens them over the screen). */
    protected fun account(username: String, first: String, last: String): StoredUser = backend.state.register(
        username, "password1", "$username@example.org", first, last, acceptedTermsOfUse = backend.state.termsOfUseVersions["public"])

    /** Signs in through the app's own sign-in request. */
    protected fun signIn(user: StoredUser): StoredUser {
        store.dispatch(AuthRequests.AuthenticatePassword(user.username, "password1"))
        // Waiting on the store's auth id means callers get a session the app already holds.
        waitUntil { store.state.auth.id == user.id }
        return user
    }

    /** The windows' root views, the topmost (dialogs, popups) first. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews")
        .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()).let { (it as List<View>).reversed() }

    /**
     * Depth-first search that skips hidden subtrees: isShown is false when the view or any
     * ancestor is not visible, so only views a user could see match.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        !view.isShown -> null
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /**
     * Roots are searched topmost first, so a match in a dialog wins over one in the screen beneath
     * it.
     */
    protected fun find(match: (View) -> Boolean): View? = roots().firstNotNullOfOrNull { find(it, match) }

    /**
     * Compares the whole trimmed text, so a view whose text only contains [text] does not match.
     */
    protected fun shows(text: String) = find { it is TextView && it.text?.toString()?.trim() == text } != null

    protected fun waitShows(text: String) = runCatching { waitUntil { shows(text) } }.onFailure {
        throw AssertionError("$text not shown; shown: " + roots().flatMap { com.garvira.android.testing.visibleTexts(it) })
    }

    /** Waits for a visible view that [match]es and clicks it (its clickable parent, or its list row). */
    protected fun tap(match: (View) -> Boolean) {
        runCatching { waitUntil { find(match) != null } }.onFailure {
            throw AssertionError("Not shown; shown: " + roots().flatMap { com.garvira.android.testing.visibleTexts(it) })
        }
        var view = find(match)!!
        // Climbs from the match, often a plain label, to the first clickable ancestor; an
        // AdapterView met on the way gets an item click for that row instead.
        while (!view.isClickable && view.parent is View) {
            val parent = view.parent as View
            if (parent is AdapterView<*>) {
                // The row id passed is 0, so listeners that read the id see 0.
                parent.performItemClick(view, parent.getPositionForView(view), 0).also { waitForIdle() }
                return
            }
            view = parent
        }
        // If no ancestor is clickable, the climb stops at the root view and the root receives the
        // click.
        view.performClick()
        waitForIdle()
    }

    protected fun tap(text: String) = tap { it is TextView && it.text?.toString()?.trim() == text }
    protected fun tapId(id: Int) = tap { it.id == id }

    /** Taps the row that shows [text] (its action view, over the row). */
    protected fun tapRow(text: String) {
        waitShows(text)
        var row = find { it is TextView && it.text?.toString()?.trim() == text }!!
        // Climbs until a view holds the action view; when none does, the climb runs past the root
        // and the cast to View throws.
        while (row.findViewById<View>(R.id.actionView) == null) row = row.parent as View
        row.findViewById<View>(R.id.actionView).performClick()
        waitForIdle()
    }

    /** Types [query] into a search screen and lets its pause before searching pass. */
    protected fun search(activity: Activity, query: String) {
        activity.findViewById<SearchView>(R.id.searchView).setQuery(query, false)
        // Advances the main looper's clock by 400 ms so the search screen's pending search runs at
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /** Types [text] into the open text input dialog and submits it. */
    protected fun submitText(text: String) {
        waitUntil { find { it.id == R.id.field } != null }
        (find { it.id == R.id.field } as FormField).input.setText(text)
        tapId(R.id.button)
    }

    /** Starts the activity the app asked for last, as Android would. */
    @Suppress("UNCHECKED_CAST")
    protected fun startedActivity(): Activity {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains every recorded start and keeps the last one that names a component, passing over
        // implicit intents; if none names one, last throws NoSuchElementException.
        val intent = generateSequence { app.nextStartedActivity }.last { it.component != null }
        // setup runs create, start and resume, the way a real launch would.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .setup().get().also { waitForIdle() }
    }
}
