/*
 * Builds the Intent that starts an OAuth authorization-code request. Config values become query
 * parameters on the auth endpoint, and a random state string is generated. Both go to
 * OAuthRequestActivity along with the web redirect URI. OAuthResultContract plugs this into the
 * Activity Result API, turning an OK result with data into an OAuthResponse and anything else into
 * null.
 */
package oauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.result.contract.ActivityResultContract
import com.garvira.android.features.login.oauth.OAuthRequestActivity
import java.security.SecureRandom

/**
 * Util class for creating Intents to launch OAuth requests
 */
object MicrosoftAuthIntents {

    private fun buildAuthUri(authEndpoint: Uri, params: Map<String, String>): Uri {
        val builder = authEndpoint.buildUpon()
        for ((paramName, paramValue) in params.entries) {
            builder.appendQueryParameter(paramName, paramValue)
        }
        return builder.build()
    }

    fun createIntent(context: Context, config: OAuthConfig): Intent {
        // A blank client id fails here with IllegalStateException before any state is generated.
        check(config.clientId.isNotBlank())
        val state = generateState()
        val requestParams = mutableMapOf(
            "redirect_uri" to config.redirectUri.toString(),
            "client_id" to config.clientId,
            "response_type" to "code",
            "state" to state
        )
        if (config.scopes.isNotEmpty()) {
            requestParams["scope"] = config.scopes.joinToString(separator = " ")
        }
        // These are added last, so a key given here, such as scope or state, replaces the value
        // built above.
        requestParams.putAll(config.additionalParameters)

        return OAuthRequestActivity.createIntent(
            context,
            config.authProvider,
            buildAuthUri(config.authEndpoint, requestParams),
            config.webRedirectUri,
            state
        )
    }

    fun generateState(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // The 16 random bytes become a 22-character URL-safe string with no padding or line
        // breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    class OAuthResultContract : ActivityResultContract<OAuthConfig, OAuthResponse?>() {
        override fun createIntent(context: Context, input: OAuthConfig): Intent {
            return MicrosoftAuthIntents.createIntent(context, input)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): OAuthResponse? {
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                OAuthResponse.parse(intent)
            } else null
        }
    }
}
