/*
 * Shows a labelled switch whose checked state and separator come from TabItem2, and forwards
 * clicks to a callback set through setOnToggle.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

class ToggleCell(private val d: TabItem2) : BaseEpoxyModel(R.layout.toggleCell) {
  override val data: TabItem2
    get() = d

  /**
   * Set only through setOnToggle, not from data; while it is null, clicks do nothing.
   */
  private var onToggle: ((Context) -> Unit)? = null

  init {
    id("ToggleCell", d.toString())
  }

  private fun notifyToggle(view: View) {
    onToggle?.invoke(view.context)
  }

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<SwitchCompat>(R.id.toggleSwitch).setText(data.titleResId)
    view.findViewById<SwitchCompat>(R.id.toggleSwitch).isChecked = data.isActive
    // A click listener rather than a checked-change listener, so only the context is passed on.
    // The next bind resets isChecked from data.isActive.
    view.findViewById<SwitchCompat>(R.id.toggleSwitch).setOnClickListener { notifyToggle(it) }
    view.findViewById<View>(R.id.separator).visibility =
      if (data.showSeparator) View.VISIBLE else View.GONE
  }

  override fun unbind(view: View) {
    super.unbind(view)
    // Only the view's listener is cleared; onToggle stays set on the model.
    view.findViewById<SwitchCompat>(R.id.toggleSwitch).setOnClickListener(null)
  }

  fun setOnToggle(cb: ((Context) -> Unit)?) {
    onToggle = cb
  }

}
