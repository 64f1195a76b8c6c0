/*
 * Writes a count into a TextView; a null or zero count leaves the text empty and the view at half
 * opacity.
 */
package com.garvira.android.components

import android.widget.TextView

object CountTextUtils {
  fun bindCount(view: TextView, count: Int?) = applyCount(view, count)
}

private fun applyCount(view: TextView, value: Int?) {
  if (value == null || value == 0) {
    view.text = ""
    view.alpha = 0.5f
  } else {
    view.text = value.toString()
    view.alpha = 1.0f
  }
}
