/*
 * Holds optional first and last integers, which stay null when not given.
 */
package com.garvira.android.models

data class SegmentationSpans(val first: Int? = null, val last: Int? = null)
