package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonClass

/** Represents the metadata for a piece of content, e.g. a book */
@JsonClass(generateAdapter = true)
data class ContentMetadata(
    val pageWidth: Float,
    val pageHeight: Float,
    val pageCount: Int,
    val sentences: List<ContentElement.Sentence>,
    val hyperlinks: List<ContentElement.Hyperlink>,
    val interactives: List<ContentElement.Interactive>,
    val anchors: List<ContentElement.Anchor>,
) {
    /**
     * The lookup maps are derived caches and are excluded from serialization, so a copy or a
     * decoded instance starts unindexed and rebuilds on first lookup.
     */
    @Transient
    private var indexed: Boolean = false

    @Transient
    private lateinit var firstSentencesMap: Map<Int, Int>

    @Transient
    private lateinit var lastSentencesMap: Map<Int, Int>

    /** Area covered by the given page when all pages are laid out side by side */
    private fun Rect(pageIndex: Int): RectF {
        // Pages sit side by side along x, so page 2 with width 600 covers x 1200 to 1800.
        val left = pageIndex * pageWidth
        return RectF(left, 0f, pageWidth + left, pageHeight)
    }

    /** Indexes, per page, the first sentence starting and the last sentence ending on it */
    @Synchronized
    fun buildIndex() {
        // Indexing runs at most once per instance; the lock keeps concurrent lookups from seeing
        // half-built maps.
        if (indexed) return

        // groupBy keeps list order, so each page maps to the index of the earliest sentence
        // starting on it; with duplicate equal sentences indexOf returns the first match.
        firstSentencesMap =
            sentences
                .groupBy { it.firstPageIndex }
                .filterValues { it.any() }
                .mapValues { sentences.indexOf(it.value.first()) }
        // Likewise each page maps to the index of the latest sentence ending on it.
        lastSentencesMap =
            sentences
                .groupBy { it.lastPageIndex }
                .filterValues { it.any() }
                .mapValues { sentences.indexOf(it.value.last()) }
        indexed = true
    }

    fun findFirstSentenceOnPage(
        pageIndex: Int,
        startsOnPage: Boolean = true,
    ): ContentElement.Sentence? {
        buildIndex()
        val index = firstSentencesMap[pageIndex] ?: return null
        // With startsOnPage false, a sentence that began on an earlier page and ends on this one
        // counts as first; index 0 has no predecessor.
        val realIndex = if (startsOnPage || index < 1 || sentences[index - 1].lastPageIndex != pageIndex) {
            index
        } else {
            // The previous sentence continues onto this page, return that instead
            index - 1
        }
        return sentences[realIndex]
    }

    fun findLastSentenceOnPage(
        pageIndex: Int,
        endsOnPage: Boolean,
    ): ContentElement.Sentence? {
        buildIndex()
        val index = lastSentencesMap[pageIndex] ?: return null
        // With endsOnPage false, a sentence that starts here and ends later counts as last, if one
        // follows.
        val realIndex = if (endsOnPage || index + 1 >= sentences.size || sentences[index + 1].firstPageIndex != pageIndex) {
            index
        } else {
            // The next sentence starts on this page, return that instead
            index + 1
        }
        return sentences[realIndex]
    }

    fun findSentenceById(sentenceId: Int): ContentElement.Sentence? {
        return sentences.find { it.sentenceId == sentenceId }
    }

    companion object RectClipper {
        /**
         * Clip each rect to the given area and make it relative to the area's
         * top-left corner, dropping rects that lie outside of it
         */
        private fun clip(
            rects: Collection<RectF>,
            area: RectF,
        ): List<RectF> {
            return rects.mapNotNull {
                // The rect is copied because intersect changes it in place, and the source rects
                // must stay unchanged.
                val rect = RectF(it)
                if (rect.intersect(area)) {
                    rect.offset(-area.left, -area.top)
                    rect
                } else {
                    null
                }
            }
        }
    }

    /**
     * Get all sentences on a given page, with their rects clipped to the page and relative to it
     */
    fun getSentencesOnPage(pageIndex: Int): List<ContentElement.Sentence> {
        val pageRect = Rect(pageIndex)
        return sentences.mapNotNull { s ->
            val rects = RectClipper.clip(s.rects, pageRect)
            // Sentences with no rect on the page are dropped, and the kept ones carry only their
            // clipped, page-relative rects.
            if (rects.isNotEmpty()) s.copy(rects = rects) else null
        }
    }

    /**
     * Get all hyperlinks on a given page, with their rects clipped to the page and relative to it
     */
    fun getHyperlinksOnPage(pageIndex: Int): List<ContentElement.Hyperlink> {
        val pageRect = Rect(pageIndex)
        return hyperlinks.mapNotNull { s ->
            val rects = RectClipper.clip(s.rects, pageRect)
            if (rects.isNotEmpty()) s.copy(rects = rects) else null
        }
    }

    /**
     * Get all interactives on a given page, with their rects clipped to the page and relative to it
     */
    fun getInteractivesOnPage(pageIndex: Int): List<ContentElement.Interactive> {
        val pageRect = Rect(pageIndex)
        return interactives.mapNotNull { s ->
            val rects = RectClipper.clip(s.rects, pageRect)
            if (rects.isNotEmpty()) s.copy(rects = rects) else null
        }
    }

    fun scaled(
        scaleX: Float,
        scaleY: Float,
    ): ContentMetadata {
        // A zero or negative scale leaves the metadata unchanged rather than collapsing or
        // flipping the geometry.
        if (scaleX <= 0f || scaleY <= 0f) return this
        return copy(
            pageWidth = pageWidth * scaleX,
            pageHeight = pageHeight * scaleY,
            sentences = sentences.map { it.scaled(scaleX, scaleY) },
            hyperlinks = hyperlinks.map { it.scaled(scaleX, scaleY) },
            interactives = interactives.map { it.scaled(scaleX, scaleY) },
            anchors = anchors.map { it.scaled(scaleX, scaleY) },
        )
    }
}
