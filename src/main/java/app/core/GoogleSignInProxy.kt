/*
 * Wraps Google Sign-In behind an interface so callers deal only with a context, a fragment and an
 * account id. Sign-in takes two calls. startSignIn launches the sign-in activity from a fragment;
 * the host then passes the returned Intent to parseSignInResult, which maps Google's task into a
 * SignInResult task. isSignedIn and getLastSignedInAccountId read the last signed-in account that
 * the library caches. A single instance is created in the companion and returned by proxy.
 */
package app.core

import analytics.AnalyticsTracker
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.garvira.android.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.koin.core.component.KoinComponent

interface GoogleSignInProxy {
    fun signOut(context: Context)
    fun startSignIn(fragment: Fragment, requestCode: Int)
    fun parseSignInResult(intent: Intent?): Task<SignInResult>
    fun isSignedIn(context: Context): Boolean
    fun getLastSignedInAccountId(context: Context): String?

    interface SignInResult {
        val accountId: String?
    }

    /**
     * accountId is null when the account is null or has no id.
     */
    class SignInResultImpl(account: GoogleSignInAccount?) : SignInResult {
        override val accountId: String? = account?.id
    }

    /**
     * The tracker is fetched from Koin each time it is read, and it is read only when a sign-out
     * fails.
     */
    class GoogleSignInProxyImpl : GoogleSignInProxy, KoinComponent {
        // Resolved from Koin on every access
        private val eventReporter: AnalyticsTracker
            get() = getKoin().get(AnalyticsTracker::class, null, null)

        override fun signOut(context: Context) {
            // Sign-out builds its client with only the id token request, not the email and scopes
            // used at sign-in.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .build()

            val signinClient = GoogleSignIn.getClient(context, options)
            val signoutTask = signinClient.signOut()
            // The listener logs any exception and otherwise does nothing. signOut returns before
            // the task completes.
            val onSignoutComplete = { it: Task<Void> ->
                val ex = it.exception;
                if (ex != null) {
                    eventReporter.logError("google signout failure", ex);
                }
                Unit
            }
            signoutTask.addOnCompleteListener(/* onCompleteListener = */ onSignoutComplete)
        }

        override fun startSignIn(fragment: Fragment, requestCode: Int) {
            // With a detached fragment (no context) this does nothing, and no result will come
            // back.
            val context = fragment.context ?: return
            // Asks for an id token, the email and three extra read-only scopes.
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.server_client_id))
                .requestEmail()
                .requestScopes(
                    Scope("https://www.googleapis.com/auth/classroom.courses.readonly"),
                    Scope("https://www.googleapis.com/auth/classroom.rosters.readonly"),
                    Scope("https://www.googleapis.com/auth/classroom.profile.emails")
                )
                .build()

            val signinClient = GoogleSignIn.getClient(context, options)
            val signinIntent = signinClient.signInIntent
            // The result arrives in the fragment's onActivityResult with this requestCode. Its
            // data Intent is what parseSignInResult expects.
            fragment.startActivityForResult(signinIntent, requestCode)
        }

        override fun parseSignInResult(intent: Intent?): Task<SignInResult> {
            val result = GoogleSignIn.getSignedInAccountFromIntent(intent)

            // The task's state is read immediately, without a listener, and re-wrapped with the
            // account mapped to SignInResultImpl.
            return if (result.isSuccessful) {
                Tasks.forResult(SignInResultImpl(result.result))
            } else if (result.isCanceled) {
                Tasks.forCanceled()
            } else {
                // A failure with no attached exception becomes a bare IllegalStateException, so a
                // failed task always carries some exception.
                Tasks.forException(result.exception ?: IllegalStateException())
            }
        }

        override fun isSignedIn(context: Context): Boolean {
            // Checks only that a cached account exists, not which scopes or token it holds.
            return GoogleSignIn.getLastSignedInAccount(context) != null
        }

        override fun getLastSignedInAccountId(context: Context): String? {
            return GoogleSignIn.getLastSignedInAccount(context)?.id
        }
    }

    companion object {
        /**
         * Created when the companion is initialized; proxy returns this same instance on every
         * read.
         */
        private val implementation: GoogleSignInProxy = GoogleSignInProxyImpl()

        val proxy: GoogleSignInProxy
            get() = implementation
    }
}
