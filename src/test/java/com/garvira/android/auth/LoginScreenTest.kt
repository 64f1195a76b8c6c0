/*
 * Shared helpers for the auth tests, built on AppTest. They open the login screen, sign in through
 * the store, type into form fields, click by text or id, follow links inside text and answer
 * provider pages. Every helper that acts on the UI ends with waitForIdle, so a test can check the
 * state right afterwards. Subclasses combine the helpers with backend state that each test sets
 * up.
 */
package com.garvira.android.auth

import android.app.Activity
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.login.oauth.OAuthRequestActivity
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.library.findText
import com.garvira.android.testing.AppTest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import stubs.server.authorize

/**
 * Base of the auth and account tests. The login screen is opened as the app opens it (a tab that
 * needs an account asks for a login); the activity that the app starts is then built here, since
 * Robolectric only records a started activity.
 */
abstract class LoginScreenTest : AppTest() {

    protected fun openLogin(): LoginActivity {
        val app = launchApp()
        // Where the bottom bar has My Books, tapping it makes the app ask for a login; where that
        // tab is absent, the step is skipped.
        if (app.findViewById<View>(HomeTab.MY_BOOKS.menuItemId) != null) app.findViewById<View>(HomeTab.MY_BOOKS.menuItemId).performClick()
        waitForIdle()
        // The app's start of LoginActivity is only recorded, so a fresh one is built and idled
        // until its first screen is ready.
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get().also { waitForIdle() }
    }

    /** Signs [username] in through the app's own sign-in request. */
    protected fun signIn(username: String, password: String = "correct horse") {
        // This sends the request that the login screen sends; the default password matches the one
        // most tests register accounts with.
        store.dispatch(AuthRequests.AuthenticatePassword(username, password))
        waitUntil { store.state.currentUser?.username == username }
    }

    /**
     * FormField wraps an input, and the text goes to that input, not to the field view.
     */
    protected fun Activity.type(id: Int, text: String) = findViewById<FormField>(id).input.setText(text)
    protected fun Activity.click(id: Int) { findViewById<View>(id).performClick(); waitForIdle() }
    protected fun texts(activity: Activity) = com.garvira.android.testing.visibleTexts(activity.window.decorView)

    /** Clicks the view showing [text] (or its nearest clickable parent) in any of [roots]. */
    protected fun clickText(text: String, vararg roots: View) {
        var found: View? = null
        // The screen may still be coming (a request's answer is handed on after the app is idle).
        runCatching { waitUntil(5_000) {
            // Each pass lays every root out at a fixed 1080 by 2400 pixels before searching, so
            // views added since the last pass are measured.
            roots.forEach { it.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY)); it.layout(0, 0, 1080, 2400) }
            found = roots.firstNotNullOfOrNull { findText(it, text) }
            found != null
        } }
        var view: View = found ?: throw AssertionError("No \"$text\" in " + roots.map { com.garvira.android.testing.visibleTexts(it) })
        // A row's tap target (actionView) may sit beside its text rather than around it.
        while (!view.isClickable && view.parent is View) view = (view.parent as View).let { it.findViewById<View>(R.id.actionView)?.takeIf(View::hasOnClickListeners) ?: it }
        view.performClick()
        waitForIdle()
    }

    /** Follows the rich-text link [text] of the text view [id], as a tap on it does. */
    protected fun Activity.followLink(id: Int, text: String) {
        val view = findViewById<TextView>(id)
        val spanned = view.text as Spanned
        // The span whose covered text equals text exactly is clicked; if none matches, first
        // throws.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
            .first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == text }
            .onClick(view)
        waitForIdle()
    }

    /**
     * Answers the OAuth page that [login] started: the provider's stand-in signs [email] in and
     * redirects, the app's OAuthRequestActivity catches the redirect and hands the result back.
     */
    protected fun completeOAuth(login: Activity, provider: String, email: String, firstName: String) {
        // The page may open later (Twitter's waits for a request token), after other screens the app started.
        lateinit var request: ShadowActivity.IntentForResult
        // Started activities other than the provider page are skipped, and the matching one is
        // kept in request.
        waitUntil { shadowOf(login).nextStartedActivityForResult?.takeIf { it.intent.component?.className == OAuthRequestActivity::class.java.name }?.also { request = it } != null }
        val page = Robolectric.buildActivity(OAuthRequestActivity::class.java, request.intent).setup().get()
        // The page's WebView is the first child of its container.
        val webView = page.findViewById<FrameLayout>(R.id.webViewContainer).getChildAt(0) as WebView
        // The backend answers the request URI from the intent with the redirect that carries the
        // result for this account.
        val redirect = backend.state.authorize(provider, request.intent.getParcelableExtra<Uri>("request_uri").toString(),
            request.intent.getParcelableExtra<Uri>("redirect_uri").toString(), email, firstName)
        // Handing the redirect to the WebView's client lets the page set its result, which is then
        // delivered to login as an activity result.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, redirect)
        shadowOf(login).receiveResult(request.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        waitForIdle()
    }

    /** The view of the dialog or bottom sheet that the app showed last. */
    protected fun dialogView(activity: Activity): View = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView

    /** Lets a second pass on the main looper (debounced inputs). */
    protected fun later() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    /**
     * Returns null when no account has this email.
     */
    protected fun userByEmail(email: String) = backend.state.users.values.firstOrNull { it.email == email }

}
