/*
 * One paging helper, also callable as a plain function.
 */
package com.garvira.android.extensions

/**
 * Writes [items] over this list starting at [offset], as a page fetched at that offset. A gap
 * between the end of the list and [offset] is filled with [padding]; a null list counts as empty.
 */
fun <T> List<T>?.overwriteWithPadding(items: List<T>, offset: Int, padding: T): List<T> {
    // Works on a copy, so the receiver is never changed.
    val result = this.orEmpty().toMutableList()
    while (result.size < offset) result.add(padding)
    // E.g. [a,b] with offset 4 and items [x,y] gives [a,b,p,p,x,y], and [a,b,c] with offset 1 and
    // items [x] gives [a,x,c].
    items.forEachIndexed { index, item ->
        if (offset + index < result.size) result[offset + index] = item else result.add(item)
    }
    return result
}

@JvmName("overwriteWithPaddingOf")
fun <T> overwriteWithPadding(list: List<T>?, items: List<T>, offset: Int, padding: T): List<T> =
    list.overwriteWithPadding(items, offset, padding)
