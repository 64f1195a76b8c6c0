/*
 * Shows the terms-of-use page in a WebView and offers the accept controls only once that page has
 * finished loading and the state holds a terms version. The WebView client's page callbacks flip
 * pageFinished and call invalidateConnection, which lets render() weigh both conditions again.
 * Accepting dispatches AcceptTermsOfUse with the version from the current props and closes the
 * screen. Back presses are swallowed, so accepting is the only way out shown here.
 */
package com.garvira.android.features.login

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.garvira.android.R
import com.garvira.android.extensions.createWebView
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedActivity
import kotlinx.android.synthetic.main.activity_terms_of_use.*

class TermsOfUseActivity : BaseConnectedActivity<TermsOfUseActivity.Props>() {
    // Read by render(); set false on each page start and true on each page finish, so a reload
    // hides the accept controls again until it completes.
    private var pageFinished: Boolean = false

    private val webClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            pageFinished = true
            invalidateConnection()
        }

        // A page start, including a redirect or reload, makes render() fall back to the loading
        // state.
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            pageFinished = false
            invalidateConnection()
        }

        // Every link is handed to an outside ACTION_VIEW handler and true is always returned, so
        // the WebView never leaves the terms page; a null url opens nothing.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            return true
        }
    }

    override fun applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.terms_of_use_status_bar)
            // Only the light-status-bar bit is cleared; all other visibility flags are kept.
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    // No call to super, so the system back action never finishes this screen.
    override fun onBackPressed() {
        // not allowed
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_terms_of_use)
        termsOfUseContainer.run {
            outlineProvider = ViewOutlineProvider.BACKGROUND
            clipToOutline = true
        }

        val webView = createWebView(this)
        webViewContainer.addView(webView)

        webView.apply {
            webViewClient = webClient
            settings.apply {
                cacheMode = WebSettings.LOAD_NO_CACHE
                javaScriptEnabled = true
                defaultFontSize = 14
                // Dark is forced unless night mode is explicitly off, so an undefined night mode
                // also gets a dark page.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) &&
                    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO
                ) {
                    WebSettingsCompat.setForceDark(this, WebSettingsCompat.FORCE_DARK_ON)
                }
            }
        }

        // The checkbox state is only read inside render(), so each click must trigger it again to
        // update the button's enabled state.
        termsOfUseCheckBox.setOnClickListener { invalidateConnection() }

        // Loading waits until the activity is started.
        lifecycleScope.launchWhenStarted {
            webView.loadUrl(getString(R.string.terms_of_use_url))
        }
    }

    override fun mapStateToProps(state: AppState) = Props.fromState(state)

    override fun render(props: Props, previousProps: Props?) {
        // The accept controls are only shown once the terms page has loaded
        if (props.termsOfUseVersion != null && pageFinished) {
            with(termsOfUseCheckBox) {
                visibility = View.VISIBLE
            }
            with(acceptButton) {
                setOnClickListener {
                    // The version comes from the props this listener was bound with, which are
                    // rebound on every render that shows the controls.
                    store.dispatch(AuthRequests.AcceptTermsOfUse(props.termsOfUseVersion))
                    finish()
                }
                visibility = View.VISIBLE
                isEnabled = termsOfUseCheckBox.isChecked
            }
            loadingIndicator.visibility = View.GONE
            return
        }
        with(termsOfUseCheckBox) {
            visibility = View.INVISIBLE
        }
        with(acceptButton) {
            // Clearing the listener stops a hidden button from dispatching an acceptance with old
            // props.
            setOnClickListener(null)
            visibility = View.INVISIBLE
        }
        with(loadingIndicator) {
            visibility = View.VISIBLE
        }
    }

    data class Props(
        val termsOfUseVersion: String?
    ) {
        companion object {
            fun fromState(state: AppState): Props {
                return Props(
                    termsOfUseVersion = state.auth.termsOfUseVersion
                )
            }
        }
    }
}
