/*
 * Shows a loading placeholder that fills the whole grid row, with an optional fixed height.
 */
package com.garvira.android.components

import android.view.View
import com.garvira.android.extensions.dpToPx
import com.garvira.android.ui.base.BaseEpoxyModel
import kotlin.math.roundToInt
import com.garvira.android.R

class LoadingCell(
  key: String = "__LoadingCell__",
  private val heightDp: Float? = null,
  private val heightResId: Int = 0
) : BaseEpoxyModel(R.layout.loading_cell) {

  init {
    id(key)
    // passInt returns the full span count, so the cell covers every column.
    spanSizeOverride(::passInt)
  }

  private fun passInt(spanCount: Int, position: Int, itemCount: Int): Int = spanCount

  override fun bind(view: View) {
    super.bind(view)

    val heightPx =
      heightDp?.let { dp -> dpToPx(view.context, dp).roundToInt() }

    // A dp height takes priority over a dimension resource. A resource id of 0 means none, and
    // when neither is set the layout keeps its own height.
    val height = heightPx ?: when {
      heightResId == 0 -> null
      else -> view.resources.getDimensionPixelSize(heightResId)
    }

    if (height != null) {
      view.layoutParams.height = height
      // Assigning the params again makes the view apply the new height.
      view.layoutParams = view.layoutParams
    }
  }
}
