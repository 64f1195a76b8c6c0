/*
 * Declares how a page renderer is driven. A caller passes Params and a FrameLayout to the
 * suspending renderPage, optionally with a page it got back earlier. The RenderedPage it receives
 * can be laid out, queried for its content elements and recycled.
 */
package com.garvira.gutenberg

import android.widget.FrameLayout
import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

interface PageRenderer {

    interface RenderedPage {
        fun setLayout(scale: Float, offsetX: Float, offsetY: Float)

        fun recycle()
        val isVisible: Boolean

        val words: List<ContentElement.Word>
        val sentences: List<ContentElement.Sentence>
        val hyperlinks: List<ContentElement.Hyperlink>
        val interactives: List<ContentElement.Interactive>
        val text: String

        fun scrollToTop()
    }

    /**
     * Read and written by PageRenderer_ParamsJsonAdapter, which depends on the defaults declared
     * for the last three properties.
     */
    @JsonClass(generateAdapter = true)
    @Keep
    data class Params(
            val pageIndex: Int,
            val selectionStartCFI: CFI? = null,
            val selectionEndCFI: CFI? = null,
            val reloadImages: Boolean = false
    )

    suspend fun renderPage(
            params: Params,
            container: FrameLayout,
            oldPage: RenderedPage?,
    ): RenderedPage?

    val metadata: ContentMetadata
}
