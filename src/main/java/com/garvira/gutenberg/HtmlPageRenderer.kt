/*
 * Renders pages of one HTML document into web views inside a container. It reuses the previous
 * page's view, else a pooled one, else a new view loaded with the content. Each rendered page
 * carries its page's metadata. Recycling a page detaches its view and returns it to a bounded
 * pool. A view not carried over from the old page is hidden while rendering and removed again if
 * rendering fails.
 */
package com.garvira.gutenberg

import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HtmlPageRenderer(
    private val contentHtml: String,
    private val rendererSettings: PageRendererSettings,
    private val resourceLoader: DeferredResource.ResourceLoader?,
    private val contentMetadata: ContentMetadata,
    private val listener: RenderLogger?,
    private val webViewPoolCapacity: Int,
) : PageRenderer {
    /**
     * Detached views that already hold the loaded content. Views are taken from and trimmed at the
     * end of the list.
     */
    private val pooledWebViews: MutableList<PageRendererWebView> = mutableListOf()

    override val metadata: ContentMetadata
        get() = contentMetadata

    override suspend fun renderPage(
        params: PageRenderer.Params,
        container: FrameLayout,
        oldPage: PageRenderer.RenderedPage?,
    ): PageRenderer.RenderedPage {
        val reusedWebView = (oldPage as? RenderedPage)?.webView
        val webView =
            when {
                reusedWebView != null -> {
                    // A reused view must still sit in this container; check throws
                    // IllegalStateException otherwise.
                    check(reusedWebView.parent == container)
                    reusedWebView
                }
                pooledWebViews.isNotEmpty() -> {
                    // A pooled view already has its content and layout params, so it only needs
                    // reattaching.
                    pooledWebViews.removeAt(pooledWebViews.lastIndex)
                        .also(container::addView)
                }
                else -> {
                    PageRendererWebView.factory.create(container.context)
                        .also {
                            it.listener = listener
                            it.layoutParams =
                                FrameLayout.LayoutParams(rendererSettings.pageWidth, rendererSettings.pageHeight)
                            container.addView(it)
                            // Content is loaded once per new view; later reuse from the pool or
                            // old page skips loading.
                            it.loadContent(contentHtml, rendererSettings, resourceLoader)
                        }
                }
            }
        return try {
            if (webView !== reusedWebView) {
                webView.visibility = View.INVISIBLE
            }
            val result = webView.renderPage(params)
            webView.visibility = View.VISIBLE
            // Building the page runs the metadata lookups in its property initializers on the
            // Default dispatcher.
            withContext(Dispatchers.Default) {
                RenderedPage(
                    webView = webView,
                    contentMetadata = metadata,
                    params = params,
                    words = result.words,
                    text = result.selectedText,
                    onRelease = { releasePage(it, container) },
                )
            }
        } catch (e: Throwable) {
            if (webView !== reusedWebView) {
                container.removeView(webView)
            }
            throw e
        }
    }

    private fun releasePage(
        page: RenderedPage,
        layout: FrameLayout,
    ) {
        layout.removeView(page.webView)
        // With a capacity of zero or less, released views are only detached and dropped.
        if (webViewPoolCapacity >= 1) {
            // Trims from the end until there is room. For example, capacity 3 with 3 pooled drops
            // one, then adds, so the pool never exceeds capacity.
            while (pooledWebViews.size >= webViewPoolCapacity) {
                pooledWebViews.removeAt(pooledWebViews.lastIndex)
            }
            pooledWebViews.add(page.webView)
        }
    }

    private class RenderedPage(
        val webView: PageRendererWebView,
        contentMetadata: ContentMetadata,
        params: PageRenderer.Params,
        override val words: List<ContentElement.Word>,
        override val text: String,
        private val onRelease: (RenderedPage) -> Unit,
    ) : PageRenderer.RenderedPage {
        /**
         * These lists are looked up once, for params.pageIndex, when the page object is created.
         */
        override val sentences = contentMetadata.getSentencesOnPage(params.pageIndex)
        override val hyperlinks = contentMetadata.getHyperlinksOnPage(params.pageIndex)
        override val interactives = contentMetadata.getInteractivesOnPage(params.pageIndex)

        override fun recycle() {
            onRelease(this)
        }

        override fun setLayout(
            scale: Float,
            offsetX: Float,
            offsetY: Float,
        ) {
            webView.applyPanZoom(scale, offsetX, offsetY)
        }

        override fun scrollToTop() {
            // Scrolling to the top is done by reloading the view's iframes.
            webView.reloadIframes()
        }

        override val isVisible: Boolean
            get() = webView.isTouchActive
    }
}
