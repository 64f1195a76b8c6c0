/*
 * Feeds the WebView's load progress into the OAuth screen's progress bar, never showing less than
 * 10.
 */
package com.garvira.android.features.login.oauth

import android.os.Build
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import kotlin.math.max
import com.garvira.android.R

class ProgressChromeClient(private val activity: OAuthRequestActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        // Clamps low values up to the floor; for example, progress 3 is shown as 10, while 60
        // stays 60.
        val finalProgress = max(10, newProgress)

        // The animated setProgress overload exists only from API 24, so older versions set the
        // value directly.
        if (Build.VERSION.SDK_INT >= 24) {
            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.setProgress(finalProgress, true)
        } else {
            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
            progressBar?.progress = finalProgress
        }
    }
}
