/*
 * Pairs a MIME type with bytes still being produced and turns them into a WebView response whose
 * body blocks until the bytes arrive.
 */
package com.garvira.gutenberg

import android.webkit.WebResourceResponse
import kotlinx.coroutines.Deferred

class DeferredResource(
    private val mimeType: String,
    private val deferredData: Deferred<ByteArray>,
) {
    interface ResourceLoader {
        fun openResource(resourceName: String): DeferredResource?
    }

    /**
     * Every response reports 200 OK, UTF-8 and no-cache, whatever the data turns out to be.
     */
    fun toWebResourceResponse() =
        WebResourceResponse(
            mimeType,
            "utf-8",
            200,
            "OK",
            mapOf("Cache-Control" to "no-cache"),
            DeferredByteArrayInputStream(this.deferredData),
        )
}
