/*
 * A separator row that always spans every grid column and exposes its separator as the model's
 * data.
 */
package com.garvira.android.components.bookstore

import com.garvira.android.models.BookstoreContent.Separator
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

internal class SeparatorEpoxyModel(
    private val separator: Separator
) : BaseEpoxyModel(R.layout.model_bookstore_separator) {
    init {
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override val data get() = separator
}
