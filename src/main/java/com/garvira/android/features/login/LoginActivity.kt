package com.garvira.android.features.login

import android.app.Activity
import android.content.Intent
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.network.models.AuthProvider
import app.core.AppConfig as AppConf
import app.core.RequestCode
import app.auth.login.LoginActivity2
import oauth.OAuthResponse as AuthResultParser
import oauth.MicrosoftAuthIntents

class LoginActivity : LoginActivity2() {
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Clever results are consumed here and never reach the superclass; every other request
        // code falls through to it.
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
        super.onActivityResult(requestCode, resultCode, data)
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
