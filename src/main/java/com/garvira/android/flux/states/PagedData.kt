package com.garvira.android.flux.states

import com.garvira.android.models.RelativeCount

/**
 * Holds a set of paginable content and corresponding metadata.
 */
data class PagedData<out T>(
    val items: List<T>? = null, // NOTE: Might be partially filled if totalCount > items.size.
    val totalCount: RelativeCount? = null,
) {
    /**
     * Treats the given list as complete, so three items give an exact total of 3.
     */
    constructor(allItems: List<T>) : this(allItems, RelativeCount.eq(allItems.size))

    /**
     * Drops items past the new total, e.g. five items with a total of 3 keep the first three; null
     * items stay null.
     */
    fun withTotalCount(newTotalCount: RelativeCount) = copy(
        items = items?.take(newTotalCount.value),
        totalCount = newTotalCount,
    )
}
