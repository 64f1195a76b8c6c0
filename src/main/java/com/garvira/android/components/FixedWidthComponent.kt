/*
 * Cell whose view width is fixed to a dp value and whose background is a drawable resource, with
 * the given key used as its model id.
 */
package com.garvira.android.components

import android.util.TypedValue
import android.view.View
import androidx.annotation.DrawableRes
import com.garvira.android.R
import com.garvira.android.ui.base.BaseEpoxyModel
import kotlin.math.roundToInt

class FixedWidthComponent(
  key: CharSequence,
  private val widthDp: Float,
  @DrawableRes private val backgroundRes: Int = 0
) : BaseEpoxyModel(R.layout.component_fixed_width) {
  init {
    id(key)
  }

  override fun bind(view: View) {
    super.bind(view)

    // widthDp is converted to pixels with the screen's display metrics and then rounded, so 8dp at
    // density 2.625 becomes 21px.
    view.layoutParams.let {
      it.width = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          widthDp,
          view.resources.displayMetrics
      ).roundToInt()
      view.layoutParams = it
    }

    // With the default backgroundRes of 0, any existing background is removed.
    view.setBackgroundResource(backgroundRes)
  }
}
