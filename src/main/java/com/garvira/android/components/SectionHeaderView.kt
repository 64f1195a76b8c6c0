/*
 * Binds a small section header: a title, an optional label and an optional divider, all taken from
 * SectionHeaderData. A private binder is called from SmallSectionItem.bind. The model id comes
 * from the data's toString.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

class SectionHeaderView protected constructor() : FrameLayout(
    null
) {
  private companion object SectionHeaderBinder {

    private fun bindView(view: View, data: SectionHeaderData?) {
      if (data == null) {
        return
      }

      view.findViewById<TextView>(R.id.titleLabel).apply {
        // An explicit title wins over titleResId, and a resource id of 0 means none; with neither,
        // the title is empty.
        text = when {
          data.title != null -> data.title
          data.titleResId != 0 -> view.resources.getString(data.titleResId)
          else -> ""
        }
      }

      view.findViewById<TextView>(R.id.labelView).apply {
        // The label follows the same order: label, then labelResId, then an empty string.
        text = when {
          data.label != null -> data.label
          data.labelResId != 0 -> view.resources.getString(data.labelResId)
          else -> ""
        }
      }

      view.findViewById<TextView>(R.id.labelView).apply {
        // The check runs on the resolved text. For example, label "  " with labelResId 0 gives
        // blank text, so the label is hidden.
        visibility = if (text.isBlank()) View.GONE else View.VISIBLE
      }

      view.findViewById<View>(R.id.pageDivider).apply {
        // The divider is hidden unless showSeparator is set, and it defaults to false.
        visibility = if (data.showSeparator) View.VISIBLE else View.GONE
      }
    }
  }

  data class SectionHeaderData(
      val title: CharSequence? = null,
      @StringRes val titleResId: Int = 0,
      val label: CharSequence? = null,
      @StringRes val labelResId: Int = 0,
      val showSeparator: Boolean = false) {

    // Also used as part of the model id.
    override fun toString(): String =
        "Data(title=$title, titleResId=$titleResId, label=$label, labelResId=$labelResId, showSeparator=$showSeparator)"
  }

  class SmallSectionItem(
      override val data: SectionHeaderData) : BaseEpoxyModel(
      R.layout.section_small) {

    init {
      id("SectionSmall", data.toString())
    }

    override fun bind(view: View) {
      super.bind(view)
      SectionHeaderBinder.bindView(view, data)
    }
  }
}
