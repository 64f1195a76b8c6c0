/*
 * Turns an incoming VIEW intent into one of three sign-in modes, exchanges the credentials it
 * carries with the server, and then hands off to a follow-up screen. onCreate parses the intent
 * into mode and finishes at once if nothing matches; otherwise performSilentAuth runs once the
 * activity is started and requests an auth result. If that result belongs to a different account
 * than the signed-in one, a confirmation view is shown; otherwise the flow goes straight to
 * confirmAuth. confirmAuth can sign out first, then awaits the mode's extra request, stores the
 * new auth, waits one second, sends the mode's pending intent and finishes. A failure in either
 * step shows a dialog whose retry runs that same step again.
 */
package com.garvira.android.features.login

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import analytics.Action
import app.network.GarviraApiService
import auth.AuthSession
import com.garvira.android.R
import com.garvira.android.extensions.createDeepLinkPendingIntent
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.AuthProvider
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.BaseActivity
import com.google.android.material.button.MaterialButton
import app.core.AppComponent
import app.core.AppConfig
import retrofit2.HttpException
import retrofit2.Call
import retrofit2.await
import retrofit2.awaitResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.koin.core.component.get

/**
 * Reads the intent that opened the app to detect if it's one of our deep link formats (one time
 * token, GAR or eSidoc). If so, signs the user into the app.
 */
class InboundSignInActivity : BaseActivity(R.layout.a_inbound_signin) {

    /**
     * Each subclass carries the values parsed from the deep link and supplies the auth request,
     * the analytics event and the destination for its flow; both auth steps read them through
     * mode.
     */
    private sealed class Mode {

        abstract fun analyticsEvent(): Action

        abstract fun createAuthRequest(client: GarviraApiService): Call<Auth.Result>

        /**
         * Default destination is the library deep link; only OneTimeToken overrides it.
         */
        open suspend fun buildIntent(context: Context): PendingIntent {
            return context.createDeepLinkPendingIntent(R.id.dl_library)
        }

        /** Creates an extra request to complete before signing in, if any. */
        open fun createSilentRequest(client: GarviraApiService): Call<*>? = null

        /**
         * The current session token is sent as clientId, next to the uai path segment, the ticket
         * and the service URL that parseIntent rebuilds.
         */
        data class Esidoc(
            val uai: String,
            val ticket: String,
            val service: String
        ) : Mode() {
            override fun analyticsEvent(): Action {
                return Action.MetadataAction("Signed In", mapOf(
                    "provider" to AuthProvider.ESIDOC.analyticsName
                ))
            }

            /**
             * A new Call is built on every invocation, which a retry from performSilentAuth relies
             * on, since a Retrofit Call can be executed only once.
             */
            override fun createAuthRequest(client: GarviraApiService): Call<Auth.Result> {
                return client.loginEsidoc(Auth.Esidoc(
                    uai = uai,
                    ticket = ticket,
                    clientId = AuthSession.current().token,
                    service = service
                ))
            }
        }

        data class Gar(val ticket: String) : Mode() {
            override fun analyticsEvent(): Action {
                return Action.MetadataAction("Signed In", mapOf(
                    "provider" to AuthProvider.GAR.analyticsName
                ))
            }

            override fun createAuthRequest(client: GarviraApiService): Call<Auth.Result> {
                return client.loginGar(Auth.GAR(
                    ticket = ticket,
                    clientId = AuthSession.current().token
                ))
            }
        }

        /**
         * token is the second path segment of the link and next is its optional "next" query
         * parameter, which picks the destination after sign-in.
         */
        data class OneTimeToken(val token: String, val next: String?) : Mode(), AppComponent {
            override fun analyticsEvent(): Action {
                return Action.MetadataAction("Signed In", mapOf(
                    "provider" to "OneTimeToken"
                ))
            }

            override fun createAuthRequest(client: GarviraApiService): Call<Auth.Result> {
                return client.loginOneTimeToken(Auth.OneTimeToken(
                    token = token,
                    client = AuthSession.current().token
                ))
            }

            /**
             * For any next other than the set-password path, including null, the token is deleted
             * on the server after the auth request and before SetAuth is dispatched.
             */
            override fun createSilentRequest(client: GarviraApiService): Call<*>? {
                // Set password is a special deep link which requires that we keep the token
                // around before proceeding.
                if (next == "/set-password") {
                    return null
                }

                return client.deleteOneTimeToken(token)
            }

            /**
             * Destinations are tried in a fixed order: set-password, reader, classroom, then
             * library. For example, next = "/read/abc?cid=7#42" leads to the reader for slug
             * "abc", course context "7" and sentence 42.
             */
            override suspend fun buildIntent(context: Context): PendingIntent {
                // For the set password path, show the set password dialog with the token.
                if (next == "/set-password") {
                    return context.createDeepLinkPendingIntent(
                        R.id.dl_dialog_set_password,
                        SetPasswordDialogFragment.createArguments(token)
                    )
                }

                // Try to redirect to a reader, if a book is specified.
                if (next != null && next.startsWith("/read/")) {
                    // A null result (unknown book, no readable form, or any error) falls through
                    // to the classroom check.
                    val intent = buildReaderIntent(context, Uri.parse(next))
                    if (intent != null) {
                        return intent
                    }
                }

                // If the app was started from a classroom deep link, launch the classroom
                // screen.
                if (AppConfig.educationProduct.isEducation && next != null) {
                    // The regex has no anchors, so it matches anywhere inside next, and only
                    // lowercase letters and digits count as slug characters; "/classroom/ab12"
                    // yields "ab12".
                    val slugRegex = Regex("/classroom/([a-z0-9]+)")
                    val match = slugRegex.find(next)
                    if (match != null) {
                        // drop(1) skips group 0, the whole match, leaving the captured slug.
                        val slug = match.groups.drop(1).firstOrNull()?.value

                        if (slug != null) {
                            return context.createDeepLinkPendingIntent(
                                R.id.dl_classroom,
                                CourseFragment.createArgs(slug)
                            )
                        }
                    }
                }

                return super.buildIntent(context)
            }

            /**
             * Returns null instead of throwing on every failure so that buildIntent can fall back
             * to the other destinations.
             */
            private suspend fun buildReaderIntent(context: Context, uri: Uri): PendingIntent? {
                try {
                    // For "/read/abc" the segments are ["read", "abc"]; drop(1) skips "read".
                    val slug = uri.pathSegments.drop(1).firstOrNull() ?: return null
                    val course = uri.getQueryParameter("cid")?.let(ReadingContext::Course)
                    // A fragment that is not an integer gives a null position rather than an
                    // error.
                    val sentence = uri.fragment?.toIntOrNull()?.let { id ->
                        ReaderPosition.Sentence(id, ReaderPosition.Source.Navigation)
                    }

                    val book = try {
                        client.lookupBook(slug).await()
                    } catch (e: HttpException) {
                        // A 404 means no book has this slug, so the caller falls back without
                        // logging; other HTTP errors go to the outer catch, which logs them.
                        if (e.code() == 404) { // Not found
                            return null
                        } else throw e
                    }

                    // The epub form is preferred over pdf; with neither, there is nothing to open.
                    val pageBundle = book.forms?.epub ?: book.forms?.pdf ?: return null

                    // Open the book in the store before launching the reader.
                    store.dispatch(ReaderActions.Open(
                        formId = pageBundle,
                        position = sentence,
                        readingContext = course
                    ))

                    // The reader intent carries no book extras; what it opens comes from the Open
                    // action dispatched above. FLAG_IMMUTABLE exists only from API 23 on, hence
                    // the version check.
                    return PendingIntent.getActivity(
                        context,
                        0,
                        ReaderActivity.newIntent(context),
                        if (Build.VERSION.SDK_INT >= 23) {
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                    )
                } catch (e: Exception) {
                    // Cancellation and transient network errors are not logged, but they still
                    // lead to the fallback.
                    if (e !is CancellationException && !e.isTransientNetworkError) {
                        eventReporter.logError("ott reader parse error", e)
                    }

                    // Fall back to the other destinations.
                    return null
                }
            }
        }
    }

    /**
     * Assigned in onCreate before any coroutine is launched, so both auth steps can read it.
     */
    private lateinit var mode: Mode

    /**
     * Link formats are checked in order (one-time token, GAR, eSidoc) and the first match decides;
     * any other action or data yields null.
     */
    private fun parseIntent(intent: Intent): Mode? {
        if (intent.action != Intent.ACTION_VIEW) {
            return null
        }

        val uri = intent.data ?: return null

        // The path must start with the resource prefix and have exactly two segments; the second
        // one becomes the token.
        if (uri.path?.startsWith(getString(R.string.ott_login_path_prefix)) == true &&
            uri.pathSegments?.size == 2
        ) {
            return Mode.OneTimeToken(
                token = uri.pathSegments[1],
                next = uri.getQueryParameter("next")
            )
        }

        if (uri.host == getString(R.string.gar_authentication_host) &&
            uri.path == getString(R.string.gar_authentication_path)
        ) {
            // When host and path match but the ticket is missing or empty, this returns null at
            // once, and onCreate finishes without trying the eSidoc check.
            return uri.getQueryParameter("ticket")?.takeIf { it.isNotEmpty() }?.let { Mode.Gar(it) }
        }

        val esidocHost = getString(R.string.esidoc_redirect_host)
        val esidocPath = getString(R.string.esidoc_redirect_path_prefix)

        if (uri.host == esidocHost && uri.path?.startsWith(esidocPath) == true &&
                uri.pathSegments?.size == 2) {
            val uai = uri.pathSegments[1]
            val ticket = uri.getQueryParameter("ticket")?.takeIf { it.isNotEmpty() } ?: return null
            // The service URL is rebuilt from the resource host and path prefix over https, not
            // copied from the incoming link, so the uai segment is not part of it.
            val service = "https://$esidocHost$esidocPath"
            return Mode.Esidoc(uai, ticket, service)
        }

        return null
    }

    /**
     * The dialog cannot be dismissed, so the user must either retry the step or cancel, which
     * finishes the activity.
     */
    private fun showSignInError(e: Exception, retry: () -> Unit) {
        if (!e.isTransientNetworkError) {
            eventReporter.logError("inbound sign-in failure", e)
        }

        AlertDialog.Builder(this).apply {
            setCancelable(false)
            setMessage(R.string.sign_in_error_desc)
            setPositiveButton(R.string.action_try_again) { _, _ -> retry() }
            setNegativeButton(R.string.action_cancel) { _, _ -> finish() }
            show()
        }
    }

    private suspend fun performSilentAuth() {
        // Get the previous user ID. If it was known and doesn't match the ID of the
        // token that was sent to us, ask the user for permission to sign out and
        // in again.
        val previousUserId = store.state.auth.id

        try {
            applyVisualState(VisualState.Loading)
            val authResult = mode.createAuthRequest(client).await()

            // With no previous user, or the same id, sign-in continues without logging out; a
            // different id pauses the flow until one of the confirmation buttons is tapped.
            if (previousUserId != null && previousUserId != authResult.id) {
                val currentUserName = store.state.currentUser?.name?.toString() ?: ""
                applyVisualState(VisualState.ConfirmSignIn(currentUserName, authResult))
                return
            }

            confirmAuth(authResult, doLogout = false)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine does not turn into an error dialog.
            throw e
        } catch (e: Exception) {
            // Retry launches a new coroutine that repeats the whole auth request.
            showSignInError(e) { lifecycleScope.launchWhenStarted { performSilentAuth() } }
        }
    }

    private sealed class VisualState {
        object Loading : VisualState()
        data class ConfirmSignIn(
            val displayUserName: CharSequence,
            val authResult: Auth.Result
        ) : VisualState()
    }

    /**
     * Each call sets the visibility of both the spinner and the confirmation group; the text and
     * the button listeners are rebound only for ConfirmSignIn.
     */
    private fun applyVisualState(visualState: VisualState) {
        findViewById<ProgressBar>(R.id.spinner).apply {
            visibility = if (visualState is VisualState.Loading) View.VISIBLE else View.GONE
        }

        findViewById<Group>(R.id.signedInGroup).apply {
            visibility = if (visualState is VisualState.ConfirmSignIn) View.VISIBLE else View.GONE
        }

        if (visualState is VisualState.ConfirmSignIn) {
            findViewById<GarviraTextView>(R.id.a_inbound_signin_signedIn_desc_tv).text =
                getString(R.string.view_confirm_sign_in_message, visualState.displayUserName)

            findViewById<MaterialButton>(R.id.a_inbound_signin_signIn_bt).setOnClickListener {
                onSignedInClick(visualState, it)
            }

            findViewById<MaterialButton>(R.id.a_inbound_signin_cancel_bt).setOnClickListener {
                onCancelClick(it)
            }
        }
    }

    private fun onSignedInClick(
        visualState: VisualState,
        view: View
    ) = lifecycleScope.launchWhenStarted {
        // The user agreed to switch accounts, so the current session is ended before the new auth
        // is applied.
        confirmAuth((visualState as VisualState.ConfirmSignIn).authResult, doLogout = true)
    }

    private fun onCancelClick(view: View) {
        finish()
    }

    private suspend fun confirmAuth(
        authResult: Auth.Result,
        doLogout: Boolean
    ) {
        try {
            applyVisualState(VisualState.Loading)

            // If a log out was requested, invalidate the current token on the server.
            if (doLogout) {
                // The token is captured before Logout is dispatched with deleteToken = false; the
                // server-side deletion is then done here and awaited.
                val currentToken = store.state.auth.token

                store.dispatch(AuthActions.Logout(
                    canRequestLogin = false,
                    deleteToken = false
                ))

                if (currentToken != null) {
                    AuthRequests.DeleteToken(currentToken).let {
                        store.dispatch(it)
                        it.awaitCompletion()
                    }
                }
            }

            // Wait for the mode's extra request, if any.
            mode.createSilentRequest(client)?.awaitResponse()

            // awaitResponse throws only on transport failures, so an HTTP error from the extra
            // request does not stop sign-in.
            eventReporter.track(mode.analyticsEvent())
            store.dispatch(AuthActions.SetAuth(authResult, null, false))

            // Wait a moment before opening the next screen.
            delay(1000)

            // finish runs only after send returns; if send throws, the error dialog offers a retry
            // instead.
            mode.buildIntent(this).send()
            finish()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Retry repeats confirmAuth with the same auth result and logout choice, without a new
            // auth request.
            showSignInError(e) { lifecycleScope.launchWhenStarted { confirmAuth(authResult, doLogout) } }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Intents that match no format finish the activity before any coroutine starts.
        mode = parseIntent(intent) ?: run {
            finish(); return
        }

        // The auth flow starts only once the activity is started.
        lifecycleScope.launchWhenStarted { performSilentAuth() }
    }

    /**
     * client is looked up through Koin on every access rather than stored.
     */
    private companion object : AppComponent {
        /** The API client of the app, for the requests this activity awaits itself. */
        val client: GarviraApiService
            get() = get()
    }

}
