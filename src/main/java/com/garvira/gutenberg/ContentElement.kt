/*
 * Models located pieces of rendered content as a sealed hierarchy of sentences, words, hyperlinks,
 * interactive nodes and anchors, each with start and end CFI, a page span and a list of
 * rectangles. Every subclass gets a Moshi-generated JSON adapter, and each offers a scaled copy
 * whose rects are multiplied through the shared scaledRects helper.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

/**
 * An element of the rendered content, located by its start and end CFI and
 * covering one or more rects on the pages between [firstPageIndex] and [lastPageIndex].
 */
@Keep
sealed class ContentElement {

    /**
     * Nullable, so an element may carry no id.
     */
    abstract val elementId: String?
    abstract val startCFI: CFI
    abstract val endCFI: CFI

    /**
     * Together with lastPageIndex, gives the span of pages that the rects cover.
     */
    abstract val firstPageIndex: Int
    abstract val lastPageIndex: Int

    /**
     * Its coordinates are multiplied by scaledRects, so every subclass's scaled copy derives from
     * this list.
     */
    abstract val rects: List<RectF>

    /**
     * Builds a new RectF for each rect, scaling x values by newWidth and y values by newHeight,
     * and leaves the originals unchanged; for example, left 0.25 and top 0.5 scaled by 800 by 1200
     * give left 200 and top 600. An empty list yields an empty list.
     */
    protected fun scaledRects(newWidth: Float, newHeight: Float): List<RectF> =
            this.rects.map { RectF(it.left * newWidth, it.top * newHeight, it.right * newWidth, it.bottom * newHeight) }

    /**
     * A sentence
     */
    @Keep
    @JsonClass(generateAdapter = true)
    data class Sentence(
        override val elementId: String?,
        override val startCFI: CFI,
        override val endCFI: CFI,
        val sentenceId: Int,
        override val firstPageIndex: Int,
        override val lastPageIndex: Int,
        override val rects: List<RectF>,
        val text: String? = null,
    ) : ContentElement() {
        /**
         * The data-class copy keeps sentenceId, text and every other field and replaces only
         * rects.
         */
        internal fun scaled(width: Float, height: Float) = this.copy(rects=scaledRects(width, height))
    }

    /**
     * A word
     */
    @Keep
    @JsonClass(generateAdapter = true)
    data class Word(
        override val elementId: String?,
        override val startCFI: CFI,
        override val endCFI: CFI,
        override val firstPageIndex: Int,
        override val lastPageIndex: Int,
        override val rects: List<RectF>
    ) : ContentElement() {
        /**
         * The two factors pass straight to scaledRects as the width and height multipliers.
         */
        internal fun scaled(widthScale: Float, heightScale: Float) = this.copy(rects=scaledRects(widthScale, heightScale))
    }

    /**
     * Describes a hyperlink with a URL
     */
    @Keep
    @JsonClass(generateAdapter = true)
    data class Hyperlink(
            override val elementId: String?,
            override val startCFI: CFI,
            override val endCFI: CFI,
            val url: String,
            override val firstPageIndex: Int,
            override val lastPageIndex: Int,
            override val rects: List<RectF>
    ) : ContentElement() {
        /**
         * Keeps url and the CFIs and swaps in the scaled rects.
         */
        internal fun scaled(width: Float, height: Float) = this.copy(rects=scaledRects(width, height))
    }

    /**
     * Describes a node on which user interaction needs to take place
     */
    @Keep
    @JsonClass(generateAdapter = true)
    data class Interactive(
            override val elementId: String?,
            override val startCFI: CFI,
            override val endCFI: CFI,
            override val firstPageIndex: Int,
            override val lastPageIndex: Int,
            override val rects: List<RectF>
    ) : ContentElement() {
        /**
         * Same scaling as the other subclasses, returning a new Interactive.
         */
        internal fun scaled(width: Float, height: Float) = this.copy(rects=scaledRects(width, height))
    }

    /**
     * Describes a general anchor
     */
    @Keep
    @JsonClass(generateAdapter = true)
    data class Anchor(
            override val elementId: String?,
            override val startCFI: CFI,
            override val endCFI: CFI,
            override val firstPageIndex: Int,
            override val lastPageIndex: Int,
            override val rects: List<RectF>
    ) : ContentElement() {
        /**
         * Returns a new Anchor whose rects are scaled, with all other fields copied.
         */
        internal fun scaled(width: Float, height: Float) = this.copy(rects=scaledRects(width, height))
    }
}
