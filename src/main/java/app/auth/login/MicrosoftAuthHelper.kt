/*
 * Starts the Microsoft OAuth screen for a result and turns the returned intent into an
 * authentication request on the store. The activity and fragment start functions use the same
 * request code, so the result callback has to send that code to one of the two result handlers.
 * The interactive handler passes a mode on, and the silent one does not. Both handlers drop
 * cancelled results and results without an auth code, and they log an error for a missing code.
 * MicrosoftAuthHelper offers the same functions as plain calls.
 */
package app.auth.login

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import app.core.AppComponent
import app.core.AppConfig
import app.core.RequestCode
import com.garvira.android.flux.requests.AuthRequests
import oauth.OAuthResponse as AuthResultParser
import oauth.MicrosoftAuthIntents
import oauth.OAuthConfig as MicrosoftOAuthConfig

fun AppComponent.onMicrosoftSignInResult(
    resultCode: Int,
    intent: Intent?,
    mode: AuthRequests.AuthenticateMicrosoft.Mode,
    oauthConfig: MicrosoftOAuthConfig = AppConfig.buildMicrosoftAuthConfig(),
) {
    // A cancelled flow, or one with no data, returns without logging or dispatching.
    if (resultCode != Activity.RESULT_OK || intent == null) {
        return
    }

    val response = AuthResultParser.parse(intent)

    // A null code and an empty code are handled the same way, and this is the only case that is
    // reported to eventReporter.
    if (response.code.isNullOrEmpty()) {
        eventReporter.logError("missing microsoft auth code")
        return
    }

    // The redirect URI and scopes come from oauthConfig, which defaults to a newly built config.
    // In an OAuth code exchange the redirect URI must match the one used to start the flow.
    store.dispatch(
        AuthRequests.AuthenticateMicrosoft(
            authCode = response.code,
            redirectUri = oauthConfig.redirectUri.toString(),
            scopes = oauthConfig.scopes,
            mode = mode,
        ),
    )
}

fun AppComponent.onMicrosoftSilentResult(
    resultCode: Int,
    intent: Intent?,
    oauthConfig: MicrosoftOAuthConfig = AppConfig.buildMicrosoftAuthConfig(),
) {
    if (resultCode != Activity.RESULT_OK || intent == null) {
        return
    }

    val response = AuthResultParser.parse(intent)

    if (response.code.isNullOrEmpty()) {
        eventReporter.logError("missing microsoft auth code")
        return
    }

    // Unlike the interactive result, the silent request carries no mode.
    store.dispatch(
        AuthRequests.AuthenticateMicrosoftSilent(
            authCode = response.code,
            redirectUri = oauthConfig.redirectUri.toString(),
            scopes = oauthConfig.scopes,
        ),
    )
}

fun Activity.startMicrosoftSignIn(
    oauthConfig: MicrosoftOAuthConfig = AppConfig.buildMicrosoftAuthConfig(),
) {
    val intent = MicrosoftAuthIntents.createIntent(this, oauthConfig)
    // onActivityResult uses this request code to recognise the result, and the fragment variant
    // uses the same code.
    startActivityForResult(
        intent,
        RequestCode.MICROSOFT_AUTH.toRequestCode(),
    )
}

fun Fragment.startMicrosoftSignInFromFragment(
    oauthConfig: MicrosoftOAuthConfig,
) {
    // A fragment with no context starts nothing. Otherwise the result comes back to the fragment's
    // onActivityResult.
    val context = context ?: return
    val intent = MicrosoftAuthIntents.createIntent(context, oauthConfig)
    startActivityForResult(
        intent,
        RequestCode.MICROSOFT_AUTH.toRequestCode(),
    )
}

/** The functions of this file under the object their callers name. */
object MicrosoftAuthHelper {
    fun startMicrosoftSignIn(activity: Activity) = activity.startMicrosoftSignIn()

    fun onMicrosoftSignInResult(component: AppComponent, resultCode: Int, data: Intent?, mode: AuthRequests.AuthenticateMicrosoft.Mode) =
        component.onMicrosoftSignInResult(resultCode, data, mode)

    fun startMicrosoftSignInFromFragment(fragment: Fragment, config: MicrosoftOAuthConfig) =
        fragment.startMicrosoftSignInFromFragment(config)

    fun onMicrosoftSilentResult(fragment: AppComponent, resultCode: Int, data: Intent?) =
        fragment.onMicrosoftSilentResult(resultCode, data)
}
