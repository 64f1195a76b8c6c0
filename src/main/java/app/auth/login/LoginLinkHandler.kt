/*
 * Turns link ids clicked in the login screens' rich text into login actions. The returned handler
 * either calls the LoginActivity found from the helper's context or dispatches auth actions to the
 * store. Ids it does not know are passed to the handler from RichTextHelper.
 */
package app.auth.login

import app.core.AppConfig
import app.core.PrivacyLevel
import app.core.RichTextHelper
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.AuthRequests
import android.content.Context

/**
 * Only getLinkHandler is overridden; all other rich text behaviour comes from RichTextHelper.
 */
internal class LoginLinkHandler(context: Context) : RichTextHelper(context) {
    override fun getLinkHandler(): ((String) -> Unit)? {
        // A new handler is built on each call, and each branch looks up the activity only when a
        // link is clicked.
        return object : (String) -> Unit {
            override fun invoke(linkId: String) {
                when (linkId) {
                    "fbSignIn" -> {
                        // Branches that need the activity do nothing when the context does not
                        // resolve to a LoginActivity.
                        val activity = findAppCompatActivity(context)
                        if (activity is LoginActivity) {
                            activity.setLoading(false)
                        }
                    }
                    "fbSignUp" -> {
                        val activity = findAppCompatActivity(context)
                        if (activity is LoginActivity) {
                            activity.setLoading(true)
                        }
                    }
                    "googleSignIn" -> {
                        val activity = findAppCompatActivity(context)
                        if (activity is LoginActivity) {
                            activity.startGoogleSignIn(AuthRequests.AuthenticateGoogle.Mode.SignIn)
                        }
                    }
                    "googleSignUp" -> {
                        val activity = findAppCompatActivity(context)
                        if (activity is LoginActivity) {
                            // The terms of use version is read from the auth state at click time
                            // and sent with the Google sign-up request.
                            val mode = AuthRequests.AuthenticateGoogle.Mode.SignUp(
                                store.state.auth.termsOfUseVersion
                            )
                            activity.startGoogleSignIn(mode)
                        }
                    }
                    "twitterSignIn" -> {
                        val activity = findAppCompatActivity(context)
                        if (activity is LoginActivity) {
                            activity.showSignInForm()
                        }
                    }
                    "signup" -> {
                        // The signup and forgotPassword links only dispatch store actions, so they
                        // need no LoginActivity.
                        store.dispatch(AuthActions.ShowSignUpSelector)
                    }
                    "login" -> {
                        // The same link goes to different screens by product: PUBLIC shows the
                        // sign-in selector, EDUCATION goes straight to email input, and any other
                        // level ignores the click.
                        when (AppConfig.educationProduct) {
                            PrivacyLevel.PUBLIC -> store.dispatch(AuthActions.ShowSignInSelector)
                            PrivacyLevel.EDUCATION -> store.dispatch(AuthActions.ShowEmailSignInInput)
                            else -> Unit
                        }
                    }
                    "forgotPassword" -> {
                        store.dispatch(AuthActions.ShowForgotPasswordInput)
                    }
                    else -> {
                        // Links not handled here go to the default handler
                        super@LoginLinkHandler.getLinkHandler()?.invoke(linkId)
                    }
                }
            }
        }
    }
}
