package com.garvira.android.features.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import app.network.TwitterAuthApi
import com.garvira.android.R
import com.garvira.android.features.login.oauth.OAuthRequestActivity
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.network.models.AuthProvider
import app.core.AppConfig as AppConf
import app.core.RequestCode
import app.auth.login.LoginActivity2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import oauth.OAuthConfig
import oauth.OAuthResponse as AuthResultParser
import oauth.MicrosoftAuthIntents
import java.net.URLDecoder

class LoginActivity : LoginActivity2() {
    /** Whether the Facebook sign-in under way makes the account (the sign-up screen's button). */
    private var facebookSignUp = false

    /** Facebook's sign-in page (there is no Facebook SDK here) answers an access token. */
    private val facebookAuth = registerForActivityResult(MicrosoftAuthIntents.OAuthResultContract()) { response ->
        val token = response?.values?.get("access_token")
        if (!token.isNullOrEmpty()) {
            store.dispatch(AuthRequests.AuthenticateFacebook(token, facebookSignUp, getState()?.auth?.termsOfUseVersion?.takeIf { facebookSignUp }))
        }
    }

    override fun showLoading() {
        eventReporter.logEvent(
            "Click Sign-In",
            mapOf("provider" to AuthProvider.CLEVER.analyticsName)
        )
        val intent = MicrosoftAuthIntents.createIntent(
            this@LoginActivity,
            AppConf.buildCleverAuthConfig()
        )
        // The same request code is checked in onActivityResult, so both sides must keep using
        // CLEVER_AUTH.
        startActivityForResult(intent, RequestCode.CLEVER_AUTH.toRequestCode())
    }

    /** Simon & Schuster sign-in, from the other sign-in options. */
    override fun showSignUpForm() {
        eventReporter.logEvent("Click Sign-In", mapOf("provider" to AuthProvider.SIMONSCHUTER.analyticsName))
        startActivityForResult(
            MicrosoftAuthIntents.createIntent(this, AppConf.buildSimonSchusterAuthConfig()),
            RequestCode.SIMON_SCHUSTER.toRequestCode()
        )
    }

    /** Facebook sign-in, or sign-up when [loading] is true (the sign-up screen's button). */
    override fun setLoading(loading: Boolean) {
        eventReporter.logEvent(if (loading) "Click Sign-Up" else "Click Sign-In", mapOf("provider" to AuthProvider.FACEBOOK.analyticsName))
        facebookSignUp = loading
        facebookAuth.launch(AppConf.buildFacebookAuthConfig())
    }

    /** Harlequin sign-in, from the other sign-in options. */
    override fun showError() = startOAuthSignIn(AppConf.buildHarlequinAuthConfig(), RequestCode.HARLEQUIN_AUTH)

    /** HarperCollins sign-in, from the other sign-in options. */
    override fun hideError() = startOAuthSignIn(AppConf.buildHarperCollinsAuthConfig(), RequestCode.HARPER_COLLINS_AUTH)

    /** WSJ sign-in, from the other sign-in options. */
    override fun clearForm() = startOAuthSignIn(AppConf.buildWSJAuthConfig(), RequestCode.WSJ_AUTH)

    private fun startOAuthSignIn(config: OAuthConfig, requestCode: RequestCode) {
        eventReporter.logEvent("Click Sign-In", mapOf("provider" to config.authProvider.analyticsName))
        startActivityForResult(MicrosoftAuthIntents.createIntent(this, config), requestCode.toRequestCode())
    }

    /**
     * Twitter sign-in (OAuth 1.0a), from the other sign-in options and the twitterSignIn link: a
     * request token from the Twitter API, then Twitter's page to authorize it.
     */
    override fun showSignInForm() {
        eventReporter.logEvent("Click Sign-In", mapOf("provider" to AuthProvider.TWITTER.analyticsName))
        val callback = getString(R.string.twitter_redirect_uri)
        twitterCall({ requestToken(callback) }) { answer ->
            val page = Uri.parse(AppConf.twitterApiUrl).buildUpon().appendEncodedPath("oauth/authenticate")
                .appendQueryParameter("oauth_token", answer["oauth_token"]).build()
            // Twitter's redirect carries no OAuth state, so none is expected.
            startActivityForResult(
                OAuthRequestActivity.createIntent(this, AuthProvider.TWITTER, page, Uri.parse(callback), null),
                RequestCode.TWITTER_AUTH.toRequestCode()
            )
        }
    }

    /** Runs a call of the Twitter API off the main thread and hands its form-encoded answer to [then]. */
    private fun twitterCall(call: TwitterAuthApi.() -> retrofit2.Call<ResponseBody>, then: (Map<String, String>) -> Unit) {
        lifecycleScope.launch {
            val answer = withContext(Dispatchers.IO) {
                runCatching { AppConf.createAuthRetrofit().create(TwitterAuthApi::class.java).call().execute().also { check(it.isSuccessful) }.body()!!.string() }
            }
            answer.exceptionOrNull()?.let { eventReporter.logError("twitter auth failure", it) }
            answer.getOrNull()?.let { body ->
                then(body.split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of the sign-ins started here are consumed here and never reach the superclass;
        // every other request code falls through to it.
        if (requestCode == RequestCode.CLEVER_AUTH.toRequestCode()) {
            handleCleverResult(resultCode, data)
            return
        }
        if (requestCode == RequestCode.SIMON_SCHUSTER.toRequestCode()) {
            val code = data?.takeIf { resultCode == Activity.RESULT_OK }?.let { AuthResultParser.parse(it).code }
            if (!code.isNullOrEmpty()) {
                store.dispatch(AuthRequests.SignInSimonSchuster(code, AppConf.buildSimonSchusterAuthConfig().redirectUri.toString()))
            }
            return
        }
        val values by lazy { data?.takeIf { resultCode == Activity.RESULT_OK }?.let { AuthResultParser.parse(it).values }.orEmpty() }
        when (requestCode) {
            RequestCode.HARLEQUIN_AUTH.toRequestCode() -> values["access_token"]?.let { store.dispatch(AuthRequests.AuthenticateHarlequin(it)) }
            RequestCode.HARPER_COLLINS_AUTH.toRequestCode() -> values["code"]?.let {
                store.dispatch(AuthRequests.AuthenticateHarperCollins(it, AppConf.buildHarperCollinsAuthConfig().redirectUri.toString()))
            }
            RequestCode.WSJ_AUTH.toRequestCode() -> values["code"]?.let {
                store.dispatch(AuthRequests.AuthenticateWSJ(it, AppConf.buildWSJAuthConfig().redirectUri.toString()))
            }
            // The verifier of the authorized request token is exchanged for the user's token and secret.
            RequestCode.TWITTER_AUTH.toRequestCode() -> values["oauth_verifier"]?.let { verifier ->
                twitterCall({ accessToken(values["oauth_token"].orEmpty(), verifier) }) {
                    store.dispatch(AuthRequests.AuthenticateTwitter(it.getValue("oauth_token"), it.getValue("oauth_token_secret")))
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleCleverResult(resultCode: Int, data: Intent?) {
        // A cancelled or failed sign-in returns silently, with no error logged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data == null) {
            return
        }
        val result = AuthResultParser.parse(data)
        val code = result.code
        // Only a missing or empty code is logged as an error; the redirect URI sent with it must
        // match the one used to start the flow.
        if (code.isNullOrEmpty()) {
            eventReporter.logError("missing clever auth code")
            return
        }
        store.dispatch(AuthRequests.AuthenticateClever(code, AppConf.buildCleverAuthConfig().redirectUri.toString()))
    }
}
