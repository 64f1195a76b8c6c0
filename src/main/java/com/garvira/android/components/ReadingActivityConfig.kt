/*
 * Holds reading-activity params and a listener. Equality and toString cover only the params, and
 * the listener defaults to a no-op.
 */
package com.garvira.android.components

import analytics.FilterAction
import com.garvira.android.models.ReadingActivityParams

data class ReadingActivityConfig(
    val readingActivityParams: ReadingActivityParams
) {

  var paramsListener: (ReadingActivityParams, FilterAction) -> Unit = { _, _ -> }

  override fun toString(): String = "Data(readingActivityParams=$readingActivityParams)"
}
