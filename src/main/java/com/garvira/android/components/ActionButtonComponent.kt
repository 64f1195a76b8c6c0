/*
 * Binds a reusable cell to one button described by an ActionLabel, with subclasses supplying how
 * to find that button. bind sets the cell background, turns the top and bottom dp margins into
 * pixel layout params with fixed 16dp sides, fills the label and attaches a click listener. unbind
 * clears the text and listener so a recycled view keeps nothing from its previous data.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvira.android.extensions.dpToPx
import com.garvira.android.ui.base.BaseEpoxyModel
import kotlin.math.roundToInt

/**
 *  Reusable cell showing a single action button
 */
abstract class ActionButtonComponent(private val buttonData: ActionLabel, @LayoutRes layoutRes: Int) :
  BaseEpoxyModel(layoutRes) {

  private fun onButtonClicked(itemView: View, view: View) {
    data.onClick?.invoke(itemView.context)
  }

  protected abstract fun findButton(view: View): Button

  override fun unbind(view: View) {
    findButton(view).apply {
      text = ""
      setOnClickListener(null)
    }
    super.unbind(view)
  }

  override fun bind(view: View) {
    super.bind(view)

    view.setBackgroundResource(data.backgroundResId)

    findButton(view).apply {
      (layoutParams as ConstraintLayout.LayoutParams).let {
        it.setMargins(
          0,
          view.context.dpToPx(data.marginTopDp).roundToInt(),
          0,
          view.context.dpToPx(data.marginBottomDp).roundToInt()
        )
        it.marginStart = view.context.dpToPx(16f).roundToInt()
        it.marginEnd = view.context.dpToPx(16f).roundToInt()

        layoutParams = it
      }

      // The label comes from labelText if it is set, otherwise from labelTextResId if it is
      // non-zero, otherwise it is empty.
      text = data.labelText ?: if (data.labelTextResId != 0) {
        view.context.getString(data.labelTextResId)
      } else ""

      // The listener is set only when onClick exists; unbind has already cleared any earlier one.
      data.onClick?.let {
        setOnClickListener { v -> onButtonClicked(view, v) }
      }
    }
  }

  override val data: ActionLabel get() {
    return buttonData
  }
}
