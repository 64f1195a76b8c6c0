/*
 * Holds an optional first and last integer, each defaulting to null.
 */
package com.garvira.android.models

data class SegmentationSentences(val first: Int? = null, val last: Int? = null)
