/*
 * Hosts a WebView that loads the URL passed in the arguments and shows a progress bar while pages
 * load. The URL is read in onCreateView. The WebView is built and added to the fl frame in
 * onViewCreated, and onStart loads the URL unless currentUrl already matches it. The view client
 * shows the bar at 10 when a page starts and hides it 500 ms after the page finishes, through
 * loadingJob. The chrome client keeps the bar at 10 or above. http and https links are dispatched
 * to the store's navigation rather than loaded here. onDestroyView stops loading and clears the
 * view state.
 */
package com.garvira.android.features.explore.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.garvira.android.R
import com.garvira.android.extensions.createWebView
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.ui.base.BaseFragment
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WebFragment : BaseFragment() {
    companion object {
        fun newInstance(url: String): WebFragment {
            return WebFragment().apply {
                arguments = Bundle().apply {
                    putString("url", url)
                }
            }
        }
    }

    private var webView: WebView? = null
    private var url: String? = null

    /**
     * Holds the last value passed to loadUrl. It is cleared in onDestroyView so the next onStart
     * loads into the newly created WebView.
     */
    private var currentUrl: String? = null
        private set
    private var loadingJob: Job? = null

    fun getCurrentUrl(): String? {
        return currentUrl
    }

    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Cancels a pending hide, so a delayed job left from the previous page cannot hide the
            // bar for the page that is now loading.
            loadingJob?.cancel()
            this@WebFragment.view?.findViewById<ProgressBar>(R.id.pb)?.progress = 10
            this@WebFragment.view?.findViewById<ProgressBar>(R.id.pb)?.visibility = View.VISIBLE
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            when (Uri.parse(url).scheme) {
                "http", "https" -> {
                    // Web links are routed through the store's navigation instead of loading in place.
                    context?.let {
                        store.dispatch(ExploreAction.NavigateToTarget(BookstoreTarget.Href(url), it))
                    }
                    // Returns true even when there is no context, so the link is then neither
                    // loaded nor navigated to.
                    return true
                }
            }
            // Other schemes use the default handling.
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            hideLoadingProgressBar()
        }
    }

    private fun hideLoadingProgressBar() {
        // If a hide is already pending, that job will hide the bar, so no second job is started.
        if (loadingJob?.isActive == true) return
        // Wait a bit before hiding the progress bar.
        loadingJob = GlobalScope.launch(Dispatchers.Main) {
            delay(500)
            view?.findViewById<ProgressBar>(R.id.pb)?.visibility = View.GONE
            view?.findViewById<ProgressBar>(R.id.pb)?.progress = 0
        }
    }

    private val chromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Keep a minimum progress amount.
            val progressPct = max(10, newProgress)
            // The animated setProgress overload exists only from API 24 (N).
            if (SDK_INT >= Build.VERSION_CODES.N) {
                this@WebFragment.view?.findViewById<ProgressBar>(R.id.pb)?.setProgress(progressPct, true)
            } else {
                this@WebFragment.view?.findViewById<ProgressBar>(R.id.pb)?.setProgress(progressPct)
            }
        }
    }

    private fun loadUrl(value: String?) {
        // If both values are null, nothing loads. If only value is null, about:blank is loaded.
        if (currentUrl != value) {
            currentUrl = value
            webView?.loadUrl(value ?: "about:blank")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val webView = view.context.createWebView()
        view.findViewById<FrameLayout>(R.id.fl).addView(webView)
        webView.webViewClient = this.webViewClient
        webView.webChromeClient = this.chromeClient
        // JavaScript is enabled for the loaded pages, and the lint warning is suppressed by the
        // annotation.
        webView.settings.javaScriptEnabled = true
        this.webView = webView
    }

    override fun onStart() {
        super.onStart()
        loadUrl(this.url)
    }

    override fun onResume() {
        super.onResume()
        // Forwards the fragment's resume to the WebView; onPause below forwards the pause in the
        // same way.
        webView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        webView?.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The URL is read on each view creation and loaded in onStart.
        url = arguments?.getString("url")
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onDestroyView() {
        // Clearing the chrome client stops later progress callbacks from reaching this fragment
        // once its view is gone.
        webView?.stopLoading()
        webView?.webChromeClient = null
        webView = null
        currentUrl = null
        loadingJob?.cancel()
        super.onDestroyView()
    }
}
