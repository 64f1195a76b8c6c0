/*
 * Primary-styled action button cell: it takes the caller's key as its id, inflates its own layout
 * and gives its button view to ActionButtonComponent through findButton.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import com.garvira.android.R

class PrimaryButtonCell2(
    key: CharSequence,
    data: ActionLabel
) : ActionButtonComponent(data, R.layout.primary_button_cell2) {
  init {
    id(key)
  }

  override fun findButton(view: View) = view.findViewById<Button>(R.id.button)
}
