/*
 * Builds the paged list of an author's books. The paged source supplies form ids, and each id
 * becomes a BookCell that opens a request form when clicked. The header and footer depend on props
 * pushed by the presenter.
 */
package com.garvira.android.features.author.controllers

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder.EmptyPlaceholderModel
import com.garvira.android.components.EmptyDataSourcePlaceholder.Data as PlaceholderData
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.openRequestForm
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.R

class AuthorBooksEpoxyController(owner: LifecycleOwner, private val authorId : String) : BasePagedEpoxyController<String>(owner) {

    var props : AuthorBooksPresenter.AuthorBooksProps = AuthorBooksPresenter.AuthorBooksProps()
        set(value) {
            field = value
            // Forcing a rebuild makes the placeholder and loading footer follow the latest total
            // count, even though the paged items did not change.
            requestForcedModelBuild()
        }

    override fun buildDataSourceFactory() = DataSources.authorForms(owner, authorId)

    override fun addHeaderModels(position: Int) {
        super.addHeaderModels(position)
        SpacerModel("__PositionAnchor__", 1f).addTo(this)

        // Shows the empty placeholder only when the total is known and zero; a null total adds
        // nothing here.
        if (props.totalItemCount?.value == 0) {
            EmptyPlaceholderModel(PlaceholderData(
                titleResId = R.string.author_books_empty_title,
                subtitleResId = R.string.author_books_empty_message,
                imageResId = R.drawable.author_books_empty
            )).addTo(this)
        }
    }

    override fun addFooterModels(position: Int) {
        // The loading indicator stays while the total is unknown or position is below it. For
        // example, position 20 with a total of 50 shows it, and position 50 with a total of 50
        // does not.
        if (props.totalItemCount == null || position < props.totalItemCount!!.value) {
            SpacerModel("LoadSpacer", 8f).addTo(this)
            LoadingCell("LoadIndicator").addTo(this)
        }

        SpacerModel("FooterSpacer", 16f).addTo(this)

        super.addFooterModels(position)
    }

    /**
     * checkNotNull throws IllegalStateException if the paged source yields a null item.
     */
    override fun buildItemModel(currentPosition: Int, item: String?) = BookCell.BookCellItem(owner, BookCell.CellData.Form(checkNotNull(item))
        .also {
            it.clickHandler = { source, formId -> source.openRequestForm(formId) }
        })
}
