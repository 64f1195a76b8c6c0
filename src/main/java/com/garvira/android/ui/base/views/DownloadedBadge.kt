/*
 * Shows the download state of one form as a spinner, a status icon, or a clickable button, all
 * inflated from a single layout into this frame. Callers drive it only through
 * updateDownloadState, which sets the visibility of all three children on each call, so the last
 * call fully decides what is on screen. Child views are found once and then reused from a
 * per-instance cache. A click on the button sends a DownloadBook request for the form through the
 * store.
 */
package com.garvira.android.ui.base.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.view.isVisible
import com.garvira.android.R
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.models.Form
import app.core.AppComponent

class DownloadedBadge(
    context: Context,
    attr: AttributeSet
) : FrameLayout(context, attr), AppComponent {

    /**
     * Maps a view id to its child view; filled lazily by findCachedView so repeated state updates
     * skip searching the hierarchy again.
     */
    private val viewCache = mutableMapOf<Int, View>()

    init {
        inflate(context, R.layout.downloaded_button, this)
    }

    /**
     * The three-way Boolean picks the branch; form is read only in the null branch, so callers
     * passing true or false may omit it.
     */
    fun updateDownloadState(
        isFullyDownloaded: Boolean?,
        form: Form? = null
    ) {
        when (isFullyDownloaded) {
            null -> {
                findCachedView<ProgressBar>(R.id.downloadProgress)!!.isVisible = false
                findCachedView<ImageView>(R.id.downloadIcon)!!.isVisible = false
                // The button is shown only when the form is readable in full or as a sample.
                // Otherwise it is hidden and its listener cleared.
                if (form != null && (form.access || form.sample)) {
                    findCachedView<ImageButton>(R.id.downloadButton)!!.isVisible = true
                    findCachedView<ImageButton>(R.id.downloadButton)!!.setOnClickListener { requestDownload(this, form) }
                } else {
                    findCachedView<ImageButton>(R.id.downloadButton)!!.isVisible = false
                    findCachedView<ImageButton>(R.id.downloadButton)!!.setOnClickListener(null)
                }
            }
            // False shows the spinner together with the not-downloaded icon; the button's listener
            // is removed so a handler set by an earlier null state cannot fire while hidden.
            false -> {
                findCachedView<ProgressBar>(R.id.downloadProgress)!!.isVisible = true
                findCachedView<ImageView>(R.id.downloadIcon)!!.isVisible = true
                findCachedView<ImageView>(R.id.downloadIcon)!!.setImageResource(R.drawable.ic_not_downloaded)
                findCachedView<ImageButton>(R.id.downloadButton)!!.isVisible = false
                findCachedView<ImageButton>(R.id.downloadButton)!!.setOnClickListener(null)
            }
            // True keeps only the downloaded icon visible; the spinner and button are hidden as in
            // every non-null branch.
            true -> {
                findCachedView<ProgressBar>(R.id.downloadProgress)!!.isVisible = false
                findCachedView<ImageView>(R.id.downloadIcon)!!.isVisible = true
                findCachedView<ImageView>(R.id.downloadIcon)!!.setImageResource(R.drawable.ic_downloaded)
                findCachedView<ImageButton>(R.id.downloadButton)!!.isVisible = false
                findCachedView<ImageButton>(R.id.downloadButton)!!.setOnClickListener(null)
            }
        }
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails only where the result is
     * used; callers apply !!, so a missing id throws there.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findCachedView(id: Int): T? {
        // Looks up cache for the given id and returns it if found.
        var childView = viewCache.get(id)
        if (childView == null) {
            // Not cached yet, so look it up in the view hierarchy
            childView = findViewById<T>(id)
            // Add child into view cache for use in the future
            if (childView != null) {
                // Only found views are cached, so an id that is absent is searched again on every
                // call.
                viewCache.put(id, childView)
            }
        }

        return childView as T?
    }

    /**
     * Dispatches a DownloadBook request carrying the form id and its sample flag; the listener
     * always passes this badge.
     */
    private fun requestDownload(
        badge: DownloadedBadge,
        form: Form
    ) {
        badge.store.dispatch(
            SegmentationsRequests.DownloadBook(
                form.id,
                form.sample
            )
        )
    }

}
