/*
 * A button cell that uses the primary layout, sets its model id from the caller's key and finds
 * its button by the shared button id.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class PrimaryButtonCell(
  key: CharSequence,
  data: ActionLabel,
) : ActionButtonComponent(data, Layouts.primary_button_cell) {

  init {
    id(key)
  }

  override fun findButton(view: View): Button = view.findViewById(Ids.button)
}
