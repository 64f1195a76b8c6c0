/*
 * Creates a PageRenderer from HTML. It loads the content into a temporary web view attached to the
 * pagination container, reads its content metadata, then detaches the view. The metadata, settings
 * and loader are handed to HtmlPageRenderer, which creates its own views for the pages.
 */
package com.garvira.gutenberg

import android.widget.FrameLayout

class PageRendererBuilder {
    suspend fun build(
        htmlContent: String,
        rendererSettings: PageRendererSettings,
        paginationContainer: FrameLayout,
        resourceLoader: DeferredResource.ResourceLoader? = null,
        listener: RenderLogger? = null,
        poolCapacity: Int = 3,
    ): PageRenderer {
        val metadata =
            PageRendererWebView.factory.create(paginationContainer.context)
                .also {
                    it.listener = listener
                    it.layoutParams =
                        FrameLayout.LayoutParams(rendererSettings.pageWidth, rendererSettings.pageHeight)
                    // The view is attached with page-sized layout params before loading, like the
                    // views that later render pages.
                    paginationContainer.addView(it)
                }
                .run {
                    try {
                        loadContent(htmlContent, rendererSettings, resourceLoader)
                        loadMetadata()
                    } finally {
                        // The temporary view is detached on success or failure; any exception from
                        // loading still propagates to the caller.
                        paginationContainer.removeView(this)
                    }
                }
        return HtmlPageRenderer(
            contentHtml = htmlContent,
            rendererSettings = rendererSettings,
            resourceLoader = resourceLoader,
            contentMetadata = metadata,
            listener = listener,
            webViewPoolCapacity = poolCapacity,
        )
    }
}
