/*
 * Epoxy model that shows a DescriptionRow as a title, a description and an optional divider, and
 * runs the row's action on click. bind fills the views from the row, and unbind clears them so a
 * recycled view keeps no old text or listener.
 */
package com.garvira.android.components

import android.view.View
import com.garvira.android.ui.base.BaseEpoxyModel
import kotlinx.android.synthetic.main.search_result_cell.view.*
import com.garvira.android.R

class SearchResultCell(override val data: DescriptionRow) : BaseEpoxyModel(R.layout.search_result_cell) {

    init {
        id("OsCellReaderSearchResultEpoxyModel", data.toString())
    }

    override fun bind(view: View) {
        super.bind(view)
        view.searchResultTitle.setText(data.title)
        view.searchResultDescription.setText(data.description)
        // A null showSeparator counts as false, so the divider is hidden.
        view.searchResultDivider.visibility = if (data.showSeparator == true) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val onClick = data.action
        // With no action, no listener is set here, and unbind has already removed any earlier one.
        if (onClick != null) {
            view.setOnClickListener { onClick() }
        }
    }

    override fun unbind(view: View) {
        view.searchResultTitle.setText("")
        view.searchResultDescription.setText("")
        view.setOnClickListener(null)
        // Restored to visible, and bind sets it again from showSeparator.
        view.searchResultDivider.visibility = View.VISIBLE
        super.unbind(view)
    }
}
