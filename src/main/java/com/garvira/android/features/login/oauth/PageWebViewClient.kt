/*
 * Drives the OAuth screen from WebView navigation events. It shows and hides the progress bar as
 * pages start and finish. It intercepts any URL that matches the redirect URI and passes it to
 * handleRedirect. Every other URL is shown in the URL text view and loaded normally.
 */
package com.garvira.android.features.login.oauth

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import com.garvira.android.R

class PageWebViewClient(private val activity: OAuthRequestActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Hides the bar once the page finishes, whatever progress it last showed.
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // Each new page restarts the bar at the same floor of 10.
        progressBar.progress = 10
        progressBar.visibility = View.VISIBLE
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Throws if the intent lacks the redirect URI, which createIntent always supplies.
        val redirectUri = checkNotNull(activity.intent?.getParcelableExtra<Uri>(KEY_REDIRECT_URI))
        if (url != null && matchesRedirectUri(Uri.parse(url), redirectUri)) {
            activity.handleRedirect(Uri.parse(url))
            // Returning true stops the WebView from loading the redirect URL itself.
            return true
        }

        val urlText = activity.findViewById<TextView>(R.id.urlText)
        urlText.text = url.orEmpty()

        return super.shouldOverrideUrlLoading(view, url)
    }

    private fun matchesRedirectUri(uri: Uri, redirectUri: Uri): Boolean {
        return uri.scheme.equals(redirectUri.scheme, ignoreCase = true) &&
            uri.encodedAuthority.equals(redirectUri.encodedAuthority, ignoreCase = true) &&
            uri.encodedPath.orEmpty().trimEnd('/') == redirectUri.encodedPath.orEmpty().trimEnd('/')
    }
}
