/*
 * Runs a WebView as a paged-content renderer driven by the page script. loadContent must come
 * first: it stores the settings and resource loader, inserts the script tag into the content and
 * loads it, and suspends until the page finishes loading. It then calls the script's layout with
 * the settings as JSON and checks the page size the script reports. loadMetadata and renderPage
 * call other script functions and parse their JSON results with Moshi. Requests under the resource
 * prefix are answered from the resource loader.
 */
package com.garvira.gutenberg

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Types
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * The WebView that one piece of content is laid out in. The renderer's page script, loaded with the
 * content, lays it out in pages of the settings' size; this view loads the content, serves the
 * resources it names through the resource loader, and asks the script for the content's metadata
 * and for each page.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class PageRendererWebView(context: Context) : WebView(context) {

    /**
     * companion.factory holds the factory in use; by default it calls the constructor, and it can
     * be replaced.
     */
    fun interface Factory {
        fun create(context: Context): PageRendererWebView
    }

    /** The page size that the script laid the content out in. */
    @JsonClass(generateAdapter = true)
    data class PageSize(val pageWidth: Float, val pageHeight: Float)

    /** What the script reports for a rendered page: the words laid out on it and the selected text. */
    class RenderResult(val words: List<ContentElement.Word>, val selectedText: String)

    companion object {
        var factory = Factory { PageRendererWebView(it) }

        /** The page script, shipped with the renderer's assets. */
        const val SCRIPT_URL = "file:///android_asset/gutenberg/gutenberg.js"

        private val moshi = com.squareup.moshi.Moshi.Builder().applyJsonAdapters()
        private val wordsAdapter = moshi.adapter<List<ContentElement.Word>>(
            Types.newParameterizedType(List::class.java, ContentElement.Word::class.java)
        )
    }

    var listener: RenderLogger? = null

    /** True while the rendered page is shown, so touches on it can start interactive gestures. */
    val isTouchActive: Boolean
        get() = isShown

    private var rendererSettings: PageRendererSettings? = null
    private var resourceLoader: DeferredResource.ResourceLoader? = null
    /**
     * The continuation of a loadContent call that is waiting for onPageFinished; null when no load
     * is pending.
     */
    private var pageLoad: CancellableContinuation<Unit>? = null

    init {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                pageLoad?.let {
                    // Cleared before resuming, so a later onPageFinished finds nothing and the
                    // continuation is resumed only once.
                    pageLoad = null
                    it.resume(Unit)
                }
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Returning null lets the WebView load the request itself: before any settings are
                // stored, for URLs outside the prefix, or when no loader or resource is found.
                val prefix = rendererSettings?.structure?.resourceUrlPrefix ?: return null
                val url = request.url.toString()
                if (!url.startsWith(prefix)) return null
                // The rest of the URL after the prefix names the resource: with prefix P, a
                // request for P + img/a.png asks the loader for img/a.png.
                return resourceLoader?.openResource(url.removePrefix(prefix))?.toWebResourceResponse()
            }
        }
    }

    /** Loads the content with the page script, then has the script lay it out with the settings. */
    suspend fun loadContent(
        content: String,
        rendererSettings: PageRendererSettings,
        resourceLoader: DeferredResource.ResourceLoader?,
    ) {
        // Stored before loading, because shouldInterceptRequest needs them while the page loads.
        this.rendererSettings = rendererSettings
        this.resourceLoader = resourceLoader
        listener?.onInfo("gutenberg_load_content")
        suspendCancellableCoroutine<Unit> { continuation ->
            pageLoad = continuation
            // On cancellation pageLoad is cleared, so a late onPageFinished has nothing to resume.
            continuation.invokeOnCancellation { pageLoad = null }
            // Relative URLs in the content resolve against the structure's content base URL.
            loadDataWithBaseURL(
                rendererSettings.structure.contentBaseUrl,
                withPageScript(content),
                "text/html",
                "utf-8",
                null,
            )
        }
        // layout only runs after the page load has finished, which is why it follows the
        // suspension; its result is the page size as JSON.
        val pageSize = parse(call("layout", settingsJson(rendererSettings)), moshi.adapter(PageSize::class.java))
        // A mismatch is only reported, and loading still completes. For example, settings of 1080
        // by 1920 with a reported width of 1079.5 give a warning.
        if (pageSize.pageWidth != rendererSettings.pageWidth.toFloat() || pageSize.pageHeight != rendererSettings.pageHeight.toFloat()) {
            listener?.onWarning(
                "page size differs from the settings",
                numbers = mapOf("pageWidth" to pageSize.pageWidth, "pageHeight" to pageSize.pageHeight),
            )
        }
        listener?.onDebug("gutenberg_load_content")
    }

    suspend fun loadMetadata(): ContentMetadata =
        parse(call("metadata"), moshi.adapter(ContentMetadata::class.java))

    /** Shows the page of the params and reports the words on it and the text they select. */
    suspend fun renderPage(params: PageRenderer.Params): RenderResult {
        val words = parse(call("renderPage", moshi.adapter(PageRenderer.Params::class.java).toJson(params)), wordsAdapter)
        // Asked only after renderPage has returned.
        val selectedText = parse(call("selectedText"), moshi.adapter(String::class.java))
        return RenderResult(words, selectedText)
    }

    fun applyPanZoom(scale: Float, offsetX: Float, offsetY: Float) {
        // Transforms the whole view, not the page inside it; scaling is about the view's pivot,
        // which is its centre by default.
        scaleX = scale
        scaleY = scale
        translationX = offsetX
        translationY = offsetY
    }

    /** Reloads the page's embedded frames, which brings their content back to its top. */
    fun reloadIframes() {
        evaluateJavascript("gutenberg.reloadIframes()", null)
    }

    private fun withPageScript(content: String): String {
        val script = "<script src=\"$SCRIPT_URL\"></script>"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(content)
        // The script goes right after the opening head tag, or in front of the content when there
        // is none. For example, <head id=x><title> becomes <head id=x><script
        // ...></script><title>.
        return if (head != null) content.replaceRange(head.range.last + 1, head.range.last + 1, script) else script + content
    }

    /**
     * evaluateJavascript delivers a JSON-encoded value, so a JS string comes back quoted, and null
     * or undefined comes back as the text null. A result that arrives after cancellation is
     * ignored.
     */
    private suspend fun call(function: String, argument: String = ""): String =
        suspendCancellableCoroutine { continuation ->
            evaluateJavascript("gutenberg.$function($argument)") { value ->
                if (continuation.isActive) {
                    // Either form of an empty result fails the call and is reported as an error.
                    if (value == null || value == "null") {
                        listener?.onError("gutenberg.$function failed")
                        continuation.resumeWithException(IllegalStateException("gutenberg.$function returned nothing"))
                    } else {
                        continuation.resume(value)
                    }
                }
            }
        }

    /**
     * A JSON null result becomes an exception here rather than a null value.
     */
    private fun <T> parse(json: String, adapter: com.squareup.moshi.JsonAdapter<T>): T =
        adapter.fromJson(json) ?: throw IllegalStateException("unreadable script result")

    private fun settingsJson(settings: PageRendererSettings): String {
        // Reflowable styles send margins, fonts, colours and spacing, while fixed layouts send
        // only the viewport and colours. Both add useEditorStyle, and missing font faces become an
        // empty array.
        val style = when (val style = settings.style) {
            is PageRendererSettings.Style.Reflowable -> JSONObject()
                .put("contentMarginLeft", style.contentMarginLeft)
                .put("contentMarginRight", style.contentMarginRight)
                .put("contentMarginTop", style.contentMarginTop)
                .put("contentMarginBottom", style.contentMarginBottom)
                .put("fontFaces", JSONArray(style.fontFaces.orEmpty()))
                .put("fontFamily", style.fontFamily)
                .put("fontSize", style.fontSize)
                .put("lineHeight", style.lineHeight)
                .put("textAlign", style.textAlign)
                .put("linkColor", style.linkColor)
                .put("textColor", style.textColor)
                .put("textShadowColor", style.textShadowColor)
                .put("backgroundColor", style.backgroundColor)
                .put("selectionBackgroundColor", style.selectionBackgroundColor)
                .put("wordSpacing", style.wordSpacing)
                .put("letterSpacing", style.letterSpacing)
            is PageRendererSettings.Style.FixedLayout -> JSONObject()
                .put("viewport", style.viewport)
                .put("backgroundColor", style.backgroundColor)
                .put("selectionBackgroundColor", style.selectionBackgroundColor)
        }.put("useEditorStyle", settings.style.useEditorStyle)
        // org.json's put drops a key whose value is null, so missing optional values are left out
        // of the JSON.
        return JSONObject()
            .put("pageWidth", settings.pageWidth)
            .put("pageHeight", settings.pageHeight)
            .put("style", style)
            .put("resourceUrlPrefix", settings.structure.resourceUrlPrefix)
            .put("sentenceClassName", settings.structure.sentenceClassName)
            .put("sentenceIdRegex", settings.structure.sentenceIdRegex)
            .put("wordRegex", settings.structure.wordRegex)
            .toString()
    }
}
