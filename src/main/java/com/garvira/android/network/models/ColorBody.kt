/*
 * Request body with a nullable color, a Double at, and an optional acl map.
 */
package com.garvira.android.network.models

data class ColorBody(val color: String?, val at: Double, val acl: Map<String, Any?>?)
