/*
 * Extensions that concatenate, merge, add to, remove from and filter PagedData, adjusting
 * totalCount as items change; plus returns the receiver itself when the item is already present.
 */
@file:JvmName("PagedDataKt")

package com.garvira.android.flux.states

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.orEmpty

/**
 * Joins every page's items in order, treating null items as empty; totalCount is ignored.
 */
fun <T> Iterable<PagedData<T>>.flatten(): List<T> {
    return this
        .map { pagedData ->
            pagedData.items
                ?: listOf()
        }
        .flatten()
}

/**
 * Merge a new page of items into pagedData.
 * Returns a new PagedData instance.
 */
fun <T : Any> PagedData<T>?.merge(
    new: List<T>,
    offset: Int,
    placeholder: T,
    totalCount: RelativeCount?,
) = run {
    // A negative offset throws IllegalArgumentException.
    require(offset >= 0)
    // With offset zero or no existing data, new replaces every stored item: 40 stored items plus
    // 20 new at offset 0 leaves 20.
    if (offset == 0 || this == null) {
        PagedData(
            items = new,
            totalCount = totalCount,
        )
    } else {
        PagedData(
            items = overwriteWithPadding(
                list = this.items,
                items = new,
                offset = offset,
                padding = placeholder,
            ),
            totalCount = totalCount,
        )
    }
}

/**
 * totalCount drops by the number of items equal to item, or by 0 when items is null.
 */
operator fun <T> PagedData<T>.minus(item: T): PagedData<T> =
    copy(
        items = items?.minus(item),
        totalCount = totalCount?.minus(items?.count { it == item } ?: 0),
    )

/**
 * A null receiver gives a one-item page counted as exactly 1; otherwise a new item is appended and
 * totalCount grows by 1.
 */
operator fun <T> PagedData<T>?.plus(item: T): PagedData<T> =
    if (this == null) PagedData(
        items = listOf(item),
        totalCount = RelativeCount.eq(1),
    )
    else if (items?.contains(item) == true) this
    else PagedData(
        items = items?.plus(item) ?: listOf(item),
        totalCount = totalCount.orEmpty().plus(1),
    )

fun <T> PagedData<T>.filter(predicate: (T) -> Boolean): PagedData<T> = run {
    val filteredItems = items?.filter(predicate)
    // With 10 items and 7 passing this is 3, subtracted from totalCount; null items gives 0.
    val removedCount = (items?.size ?: 0) - (filteredItems?.size ?: 0)
    PagedData(items = filteredItems,
        totalCount = totalCount?.minus(removedCount))
}
