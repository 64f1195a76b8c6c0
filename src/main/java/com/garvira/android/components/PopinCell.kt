/*
 * Binds a simple row view from a Data value: a badge image, a title, an optional separator and a
 * click action. Every call sets all of these, clearing the image and title when no data is given
 * for them, so a reused row carries nothing over.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvira.android.R

class PopinCell {
  data class Data(
    val badgeResId: Int? = null,
    val titleText: CharSequence? = null,
    val titleTextResId: Int? = null,
    val showSeparator: Boolean = true,
    val onClick: (() -> Unit)? = null
  )

  companion object PopinCellBinder {
    fun bind(popinCell: View, data: Data) {
      if (data.badgeResId != null) {
        popinCell.findViewById<ImageView>(R.id.popin_cell_image).setImageResource(data.badgeResId)
      } else {
        popinCell.findViewById<ImageView>(R.id.popin_cell_image).setImageResource(0)
      }

      // titleText takes precedence over titleTextResId; for example, when both are set, titleText
      // is shown, and when neither is set the title is empty.
      popinCell.findViewById<TextView>(R.id.popin_cell_title).text = when {
        data.titleText != null -> data.titleText
        data.titleTextResId != null -> popinCell.context.getString(data.titleTextResId)
        else -> ""
      }

      popinCell.findViewById<View>(R.id.popin_cell_separator).visibility =
        if (data.showSeparator) View.VISIBLE else View.GONE

      // The listener is always installed, so the row is clickable even when onClick is null, in
      // which case a tap does nothing.
      popinCell.setOnClickListener {
        data.onClick?.invoke()
      }
    }
  }
}
