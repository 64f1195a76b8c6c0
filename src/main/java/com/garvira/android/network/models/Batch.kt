/*
 * Immutable value holding a method string and a path string.
 */
package com.garvira.android.network.models

data class Batch(val method: String, val path: String)
