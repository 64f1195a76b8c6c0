/*
 * Binds a large section header: a title and an optional "more" button, taken from
 * LargeSectionData. A private binder does the work for the model's bind and unbind. The model id
 * comes from the data's toString, so equal data gives equal ids.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import com.garvira.android.ui.ThemableTextView
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton
import com.garvira.android.R

class LargeSectionView protected constructor() : FrameLayout(
    null
) {
  private companion object LargeSectionBinder {

    private
    fun bindView(view: View, data: LargeSectionData?) {
      // A null value comes from unbind and leaves the view untouched.
      if (data == null) {
        return
      }

      view.findViewById<ThemableTextView>(R.id.sectionTitle).apply {
        // An explicit title wins over a resource id, and a resource id of 0 means none; with
        // neither, the title is empty.
        text = when {
          data.title != null -> data.title
          data.titleResId != 0 -> view.context.getString(data.titleResId)
          else -> ""
        }
      }
      view.findViewById<MaterialButton>(R.id.moreButton).apply {
        // When moreButtonTitle is null, the button's old text stays but the button is hidden.
        if (data.moreButtonTitle != null) {
          text = data.moreButtonTitle
        }
        visibility = if (data.moreButtonTitle != null) View.VISIBLE else View.GONE
      }
    }
  }


  data class LargeSectionData(
      val title: CharSequence? = null,
      @StringRes val titleResId: Int = 0,
      val moreButtonTitle: CharSequence? = null) {

    // Also used as part of the model id.
    override fun toString(): String =
        "Data(title=$title, titleResId=$titleResId, moreButtonTitle=$moreButtonTitle)"
  }

  class LargeSectionItem(
      override val data: LargeSectionData
  ) : BaseEpoxyModel(R.layout.section_large) {

    init {
      id("SectionLarge", data.toString())
    }

    override fun bind(view: View) {
      super.bind(view)
      LargeSectionBinder.bindView(view, data)
    }

    override fun unbind(view: View) {
      // This call passes null, so the binder returns at once and unbind changes no view state.
      LargeSectionBinder.bindView(view, null)
      super.unbind(view)
    }
  }
}
