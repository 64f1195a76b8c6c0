/*
 * Two helpers, each given as an extension and as a plain function renamed with Of on the JVM.
 */
package com.garvira.android.extensions

import android.os.Bundle

/** The entries whose value is not null. */
@Suppress("UNCHECKED_CAST")
fun <K, V : Any> Map<out K, V?>.filterNonNullValues(): Map<K, V> = filterValues { it != null } as Map<K, V>

/**
 * The unchecked cast holds because every null value was filtered out first.
 */
@JvmName("filterNonNullValuesOf")
fun <K, V : Any> filterNonNullValues(map: Map<out K, V?>): Map<K, V> = map.filterNonNullValues()

/** Stores [value] as JSON, as putAsJson does. */
fun Bundle.putJsonValue(key: String, value: Any?) = putAsJson(key, value)

@JvmName("putJsonValueOf")
fun putJsonValue(bundle: Bundle, key: String, value: Any?) = bundle.putAsJson(key, value)
