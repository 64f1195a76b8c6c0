/*
 * Represents a reader selection as either a single sentence or a span between two content
 * elements, each with an asset id, a transient flag and a matrix; it tests element containment by
 * CFI, builds a bounding rectangle and maps rectangles through the matrix.
 */
package com.garvira.android.flux.states

import android.graphics.Matrix
import android.graphics.RectF
import com.garvira.gutenberg.ContentElement

sealed class ReaderSelection {
    abstract val assetId: String
    abstract val isTransient: Boolean

    abstract val startElement: ContentElement
    abstract val endElement: ContentElement

    abstract val transformMatrix: Matrix

    data class Sentence(override val assetId: String, val sentenceElement: ContentElement.Sentence, override val transformMatrix: Matrix,
                        override val isTransient: Boolean = false) : ReaderSelection() {
        override val startElement: ContentElement.Sentence
            get() = sentenceElement
        override val endElement: ContentElement.Sentence
            get() = sentenceElement
    }

    data class Custom(override val assetId: String, override val startElement: ContentElement, override val endElement: ContentElement,
                      override val transformMatrix: Matrix,
                      override val isTransient: Boolean = false
    ) : ReaderSelection()

    fun containsElement(element: ContentElement): Boolean {
        /**
         * Inclusive on both ends: the element must start no earlier than the start element and end
         * no later than the end element.
         */
        return element.startCFI >= startElement.startCFI && element.endCFI <= endElement.endCFI
    }

    val boundingRect: RectF get() {
        val r = RectF()
        (startElement.rects + endElement.rects).forEach { r.union(it) }
        return r
    }

    /**
     * Maps a copy because mapRect writes in place, so the caller's rect stays unchanged.
     */
    fun transform(r: RectF): RectF {
        val r1 = RectF(r)
        transformMatrix.mapRect(r1)
        return r1
    }
}
