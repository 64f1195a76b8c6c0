package com.garvira.android.extensions

import android.os.Bundle

/** The entries whose value is not null. */
@Suppress("UNCHECKED_CAST")
fun <K, V : Any> Map<out K, V?>.filterNonNullValues(): Map<K, V> = filterValues { it != null } as Map<K, V>

@JvmName("filterNonNullValuesOf")
fun <K, V : Any> filterNonNullValues(map: Map<out K, V?>): Map<K, V> = map.filterNonNullValues()

/**
 * Writes [items] over this list starting at [offset], as a page fetched at that offset. A gap
 * between the end of the list and [offset] is filled with [padding]; a null list counts as empty.
 */
fun <T> List<T>?.overwriteWithPadding(items: List<T>, offset: Int, padding: T): List<T> {
    val result = this.orEmpty().toMutableList()
    while (result.size < offset) result.add(padding)
    items.forEachIndexed { index, item ->
        if (offset + index < result.size) result[offset + index] = item else result.add(item)
    }
    return result
}

@JvmName("overwriteWithPaddingOf")
fun <T> overwriteWithPadding(list: List<T>?, items: List<T>, offset: Int, padding: T): List<T> =
    list.overwriteWithPadding(items, offset, padding)

/** Stores [value] as JSON, as putAsJson does. */
fun Bundle.putJsonValue(key: String, value: Any?) = putAsJson(key, value)

@JvmName("putJsonValueOf")
fun putJsonValue(bundle: Bundle, key: String, value: Any?) = bundle.putAsJson(key, value)
