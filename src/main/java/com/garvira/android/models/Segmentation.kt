/*
 * Models a book's reading order (spine), per-asset resources with sentence spans and durations, a
 * sample, and chapters. It converts between sentence ids, assets, chapters, pseudo-pages and
 * fractional progress. visibleSentenceCount drives pseudoPageCount and both progress conversions.
 * Chapter and asset lookups walk the spine using each resource's first sentence span. Every
 * derived value is recomputed on each access, so none needs a particular call order.
 */
package com.garvira.android.models

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import com.google.gson.annotations.SerializedName

/**
 * For example, sentence 25 falls on pseudo-page 3.
 */
private const val SENTENCES_PER_PSEUDO_PAGE = 10

data class Segmentation(
    val id: String,
    val spine: List<String> = emptyList(),
    val sample: SegmentationSample? = null,
    val sentencesCount: Int? = null,
    val resources: Map<String, SegmentationResource> = emptyMap(),
    val chapters: List<SegmentationChapter> = emptyList(),
    @SerializedName("book")
    val bookId: String? = null,
    @SerializedName("last_ping")
    val lastPing: Ping? = null,
) {
    /**
     * Last reported position, read from JSON under the keys sentence, asset and position.
     */
    data class Ping(
        @SerializedName("sentence")
        val sentenceId: Int,
        @SerializedName("asset")
        val assetId: String?,
        @SerializedName("position")
        val positionSeconds: Float?,
    )

    companion object {
        /**
         * Divides by ten and rounds up, but never returns less than 1: 0 gives 1, 10 gives 1, 11
         * gives 2.
         */
        fun pseudoPageNumberForSentenceId(sentenceId: Int): Int =
            max(1, ceil(sentenceId.toDouble() / SENTENCES_PER_PSEUDO_PAGE).toInt())
    }

    val sampleSpine: List<String>?
        get() {
            val sample = sample ?: return null
            // Keeps spine order and drops assets missing from the sample's concerned collection.
            return spine.filter { sample.concerned.contains(it) }
        }

    val totalDurationSeconds: Float
        get() {
            var totalDuration = 0.0
            for ((_, resource) in resources) {
                // A resource with no duration adds nothing; the sum is kept as a Double and
                // converted only at the end.
                totalDuration += resource.durationSeconds?.toDouble() ?: 0.0
            }
            return totalDuration.toFloat()
        }

    val visibleSentenceCount: Int?
        get() {
            // With no sample, uses the positive last span of the last spine asset that has one.
            // Otherwise, or when no asset qualifies, it falls back to sentencesCount, and a
            // negative count yields null.
            if (sample == null) {
                for (asset in spine.asReversed()) {
                    val count = resources[asset]
                        ?.spans
                        ?.last
                        ?.takeIf { it > 0 } ?: continue
                    return count
                }
            }
            return sentencesCount?.takeIf { it >= 0 }
        }

    val pseudoPageCount: Int?
        get() = visibleSentenceCount?.let { Companion.pseudoPageNumberForSentenceId(it) }

    /**
     * Chapters are scanned from last to first. A matching chapter with no first span, or one whose
     * start is at or before sentenceId, wins at once. Otherwise the lowest-index match is
     * returned. With no match, it returns the last chapter of the nearest earlier spine asset, or
     * null if assetId is not in the spine.
     */
    fun indexOfChapterForPosition(assetId: String, sentenceId: Int?): Int? {
        var fallback = null as Int?
        for (i in chapters.indices.reversed()) {
            val chapter = chapters[i]
            val first = resources[chapter.id]?.spans?.first
            if (chapter.id == assetId) {
                if (first == null) return i
                if (sentenceId != null && sentenceId >= first) return i
                fallback = i
            }
        }
        fallback?.let { return it }

        // Walk back through the spine to the nearest asset that starts a chapter.
        var candidate = spine.indexOf(assetId) - 1
        while (candidate >= 0) {
            val asset = spine[candidate]
            // Reversed so that first() picks the highest-index chapter for this asset.
            val matches = chapters.withIndex()
                .filter { it.value.id == asset }
                .reversed()
            if (matches.isNotEmpty()) return matches.first().index
            candidate--
        }

        return null
    }

    fun pseudoPageNumberForSentenceId(sentenceId: Int): Int? =
        Companion.pseudoPageNumberForSentenceId(sentenceId)

    // Returns the last asset starting before the sentence, the asset starting at it,
    // or the first following asset when none precedes it.
    fun assetForSentence(search: Int): String? {
        // Assets without a first span are skipped. With starts 0, 10 and 20, a search of 15
        // returns the asset starting at 10, a search of 10 returns that asset exactly, and a
        // search of -5 returns the first asset.
        var previous = null as String?
        for (asset in spine) {
            val first = resources[asset]?.spans?.first ?: continue
            if (first < search) {
                previous = asset
            } else if (first == search) {
                return asset
            } else if (first > search) {
                return previous ?: asset
            }
        }
        return previous
    }

    /**
     * Uses the same selection rule as assetForSentence.
     */
    fun assetForAudioSentence(search: Int): String? {
        var previous = null as String?
        for (asset in spine) {
            val first = resources[asset]?.spans?.first ?: continue
            if (first < search) {
                previous = asset
            } else if (first == search) {
                return asset
            } else if (first > search) {
                return previous ?: asset
            }
        }
        return previous
    }

    fun topLevelChapterForAsset(assetId: String): SegmentationChapter? =
        chapters.firstOrNull { it.id == assetId }

    fun progressForSentenceId(sentenceId: Int): Double? {
        val sentencesCount = visibleSentenceCount ?: return null
        // Ids are treated as zero-based: with 100 sentences, id 49 gives 0.5, and id 99 or higher
        // gives 1.0.
        if (sentencesCount <= 0 || sentenceId < 0) return 0.0
        val count = sentenceId + 1
        return if (count < sentencesCount) count.toDouble() / sentencesCount else 1.0
    }

    fun sentenceIdForProgress(progress: Double): Int? {
        val sentencesCount = visibleSentenceCount?.takeIf { it > 0 } ?: return null
        // Inverts progressForSentenceId: with 100 sentences, 0.5 gives 50 - 1 = 49, then the
        // result is clamped to 0..99.
        val proposed = (sentencesCount * progress).roundToInt() - 1
        return max(0, min(proposed, sentencesCount - 1))
    }

    /**
     * Adds the durations of the first index spine assets, each truncated to whole seconds with
     * missing ones counting as 0, then adds position unchanged.
     */
    fun totalTimeListened(index: Int, position: Long): Long =
        spine.take(index).sumOf { resources[it]?.durationSeconds?.toLong() ?: 0L } + position
}
