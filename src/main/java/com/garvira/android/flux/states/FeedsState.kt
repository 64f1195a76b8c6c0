/*
 * Holds feed data as a rekotlin StateType: id lists per group in objects, feed items and counts by
 * id, pinned ids, comment id lists and nullable comment totals; pruned returns a smaller copy.
 */
package com.garvira.android.flux.states

import com.garvira.android.models.FeedItem
import org.rekotlin.StateType

data class FeedsState(
    val objects: Map<String, List<String>> = mapOf(),
    val feedItems: Map<String, FeedItem> = mapOf(),
    val counts: Map<String, Int> = mapOf(),
    val pinnedFeedItems: Map<String, String?> = mapOf(),
    val commentsForFeedItem: Map<String, List<String>> = mapOf(),
    val totalCommentsCountForFeedItem: Map<String, Int?> = mapOf()
) : StateType {

    /**
     * Keeps only the first [limitsPerGroup] ids of each group, and the feed items and counts of those ids.
     */
    fun pruned(limitsPerGroup: Int): FeedsState {
        // Kept ids are pooled across groups, so a group keeps any id that another group kept; e.g.
        // limit 1 with groups [a, b] and [b, c] keeps a and b, giving [a, b] and [b]. A negative
        // limit makes take throw.
        val allItemsToKeep = objects.values.flatMap { it.take(limitsPerGroup) }
        // Only objects, feedItems and counts are trimmed; the pinned and comment maps carry over
        // unchanged.
        return copy(
            objects = objects.mapValues { (_, value) -> value.filter { allItemsToKeep.contains(it) } },
            feedItems = feedItems.filter { allItemsToKeep.contains(it.key) },
            counts = counts.filter { allItemsToKeep.contains(it.key) }
        )
    }
}
