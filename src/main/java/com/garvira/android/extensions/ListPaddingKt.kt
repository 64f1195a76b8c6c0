package com.garvira.android.extensions

/**
 * Writes [newObjects] into a copy of the list from [offset] on, filling any gap before [offset]
 * with [paddingObject]; items after the new ones stay.
 */
fun <T> List<T>?.overwriteWithPadding(newObjects: List<T>, offset: Int, paddingObject: T): List<T> {
    val result = orEmpty().toMutableList()
    while (result.size < offset) result.add(paddingObject)
    newObjects.forEachIndexed { index, item ->
        if (offset + index < result.size) result[offset + index] = item else result.add(item)
    }
    return result
}

@JvmName("overwriteListWithPadding")
fun <T> overwriteWithPadding(list: List<T>?, values: List<T>, offset: Int, defaultValue: T): List<T> =
    list.overwriteWithPadding(values, offset, defaultValue)
