/*
 * Runs an OAuth authorization request in an embedded WebView and returns the provider's redirect
 * parameters as an activity result. A caller builds the launch intent with createIntent, which
 * carries the provider, the request URI, the redirect URI and an optional expected state. onCreate
 * clears all cookies, loads the request URI, and records the attempt in the store once per launch.
 * PageWebViewClient watches navigations and calls handleRedirect when a URL matches the redirect
 * URI. The result is then RESULT_OK with the parsed parameters. The back button and the toolbar
 * navigation both cancel with RESULT_CANCELED.
 */
package com.garvira.android.features.login.oauth

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.garvira.android.R
import com.garvira.android.R.layout as ResourceLayouts
import com.garvira.android.extensions.createWebView
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.network.models.AuthProvider
import com.garvira.android.ui.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import oauth.OAuthResponse as AuthResultParser

private const val KEY_AUTH_PROVIDER = "auth_provider"
private const val KEY_REQUEST_URI = "request_uri"
/**
 * Not private because PageWebViewClient reads this extra to recognise the redirect.
 */
internal const val KEY_REDIRECT_URI = "redirect_uri"
private const val KEY_EXPECTED_STATE = "expected_state"

class OAuthRequestActivity : BaseActivity() {

    /* Internal */

    internal fun handleRedirect(redirectUri: Uri) {
        // Verify the "state" argument.
        val expectedState = intent?.getStringExtra(KEY_EXPECTED_STATE)
        // The check is skipped entirely when no expected state was supplied to createIntent.
        if (expectedState != null) {
            val responseState = redirectUri.getQueryParameter("state")
            // A missing state parameter reads as null and therefore also counts as a mismatch.
            if (responseState != expectedState) {
                // The response doesn't match the original request.

                val requestUri = intent?.getParcelableExtra<Uri>(KEY_REQUEST_URI)?.toString()
                // Logs only the request URI, not the redirect URI.
                eventReporter.logError("unexpected oauth response state", metadata = mapOf(
                    "request_uri" to requestUri,
                ))

                // Returns without setting a result or finishing, so the activity stays on screen.
                return
            }
        }

        // Collects every query parameter into a map and drops keys whose value is null. For a
        // repeated key, getQueryParameter returns the first value. For example,
        // "?code=abc&state=xyz" becomes {code=abc, state=xyz}.
        val params = redirectUri.queryParameterNames.orEmpty().associate { key ->
            key to redirectUri.getQueryParameter(key)
        }.filterNonNullValues()

        val parser = AuthResultParser(params)
        // The parser converts the parameters into the result intent the caller receives with
        // RESULT_OK.
        setResult(RESULT_OK, parser.toIntent())
        finish()
    }

    /* Lifecycle */

    private var webView: WebView? = null

    /**
     * Both clients keep this activity and look up its views by id, so those ids must exist in the
     * layout set in onCreate.
     */
    private val pageClient = PageWebViewClient(this)
    private val chromeClient = ProgressChromeClient(this)

    /**
     * JavaScript is enabled deliberately for the provider's login pages, and the lint warning is
     * suppressed for this method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceLayouts.activityOauthRequest)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = ""

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(::onNavigationClick)

        /* Load request */

        val requestUri = checkNotNull(intent?.getParcelableExtra<Uri>(KEY_REQUEST_URI))
        val urlText = findViewById<TextView>(R.id.urlText)
        urlText.text = requestUri.toString()

        // The WebView is created in code and added to a container rather than declared in the
        // layout.
        val webView = createWebView(this)
        val webViewContainer = findViewById<FrameLayout>(R.id.webViewContainer)
        webViewContainer.addView(webView)

        webView.webViewClient = pageClient
        webView.webChromeClient = chromeClient

        // Disable caching.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Enable javascript.
        webView.settings.javaScriptEnabled = true

        // Kept in a field so that onBackPressed can walk the WebView's history.
        this.webView = webView

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Starts at 10, the same floor that ProgressChromeClient applies, so the bar never appears
        // empty.
        progressBar.progress = 10
        progressBar.visibility = View.VISIBLE

        // Cookies are cleared on the IO dispatcher before the load, so each attempt starts without
        // an earlier provider session. loadUrl runs only after clearing and only once the activity
        // is started.
        lifecycleScope.launchWhenStarted {
            withContext(Dispatchers.IO) {
                val cookies = CookieManager.getInstance()

                cookies.removeAllCookie()
                cookies.removeSessionCookie()
                cookies.flush()
            }

            webView.loadUrl(requestUri.toString())
        }

        /* Record */

        if (savedInstanceState == null) {
            // Runs only on a fresh launch and not on recreation, so RecordAuth is dispatched once
            // per request; checkNotNull throws if the provider extra is missing.
            val store = store

            val authProvider = checkNotNull(intent?.getSerializableExtra(KEY_AUTH_PROVIDER)) as AuthProvider
            val timestamp = EpochTimestamp.now

            store.dispatch(AuthActions.RecordAuth(authProvider, timestamp))
        }
    }

    override fun onBackPressed() {
        val webView = this.webView
        // Back first navigates the page history inside the WebView, and cancels only when there is
        // nothing to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }

        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun applyStatusBarStyle() {
        // A light status bar needs API 23, so older versions keep the default styling.
        if (Build.VERSION.SDK_INT >= 23) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBar)

            // The night bits of uiMode are masked out; in any mode other than night, dark icons
            // are used on the status bar.
            if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                // Outside night mode, use dark status bar icons.
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    /* Event Handlers */

    private fun onNavigationClick(view: View?) {
        // The toolbar's navigation button cancels immediately, even when the WebView has history.
        setResult(RESULT_CANCELED)
        finish()
    }

    /* External */

    companion object IntentFactory {

        /**
         * Builds the only intent onCreate can read; the request URI, redirect URI and provider
         * extras are all required there.
         */
        fun createIntent(
            context: Context,
            authProvider: AuthProvider,
            requestUri: Uri,
            redirectUri: Uri,
            expectedState: String?,
        ): Intent {
            return Intent(context, OAuthRequestActivity::class.java).apply {
                putExtra(KEY_AUTH_PROVIDER, authProvider)
                putExtra(KEY_REQUEST_URI, requestUri)
                putExtra(KEY_REDIRECT_URI, redirectUri)

                // Leaving the extra out when expectedState is null is what disables the state
                // check in handleRedirect.
                if (expectedState != null) {
                    putExtra(KEY_EXPECTED_STATE, expectedState)
                }
            }
        }
    }
}
