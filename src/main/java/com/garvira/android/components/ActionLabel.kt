/*
 * Holds the text or text resource, click action, background and vertical dp margins of a tappable
 * label, all optional.
 */
package com.garvira.android.components

import android.content.Context

data class ActionLabel(val labelText: CharSequence? = null,
  val labelTextResId: Int = 0,
  val onClick: ((context: Context) -> Unit)? = null,
  val backgroundResId: Int = 0,
  val marginTopDp: Float = 0f,
  val marginBottomDp: Float = 0f)
