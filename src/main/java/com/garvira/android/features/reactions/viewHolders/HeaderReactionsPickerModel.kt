/*
 * Renders a full-width title row in the reactions picker grid and, on every bind, reports the
 * row's category index to an optional callback.
 */
package com.garvira.android.features.reactions.viewHolders

import android.view.View

import androidx.annotation.StringRes

import com.garvira.android.R
import com.garvira.android.ui.base.BaseEpoxyModel
import kotlinx.android.synthetic.main.item_header_reactions_picker.view.*

class HeaderReactionsPickerModel(override val data: Data) : BaseEpoxyModel(R.layout.item_header_reactions_picker) {
    init {
        // Title and resource id feed the model id, so headers with different titles stay distinct;
        // categoryIndex is not part of it.
        id("HeaderReactionsPickerEpoxyModel", data.title, data.titleResId?.toString())
        // The header always takes the whole row
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        data.categoryChange?.invoke(data.categoryIndex)
        // A resource id wins over title; with neither, the text view is emptied.
        view.titleTextView.text = data.titleResId?.let { view.context.getString(it) } ?: data.title ?: ""
    }

    data class Data(
            val title: String? = null,
            @StringRes val titleResId: Int? = null,
            val categoryIndex: Int,
            val categoryChange: ((categoryIndex: Int) -> Unit)?
    )
}
