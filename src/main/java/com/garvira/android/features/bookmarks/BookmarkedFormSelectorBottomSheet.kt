/*
 * A bottom sheet that shows a paged list of form ids from DataSources.currentUser as selectable
 * book cells and highlights the one equal to the formId argument. create puts that id into the
 * fragment arguments. onStart dispatches a fetch of bookmarked forms. onViewCreated builds the
 * inner controller and attaches its adapter to the list. Tapping a cell passes its form id to
 * formSelectedCallback and then dismisses the sheet.
 */
package com.garvira.android.features.bookmarks

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.garvira.android.R
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.BookCell
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources

class BookmarkedFormSelectorBottomSheet : BaseBottomSheetFragment(R.layout.bottomSheetBookmarkedFormSelector), AppComponent {

    /**
     * This is read from the arguments on every access. It is null when there are no arguments or
     * no stored id, and then no cell is marked selected.
     */
    private val formId: String?
        get() = arguments?.getFormId()

    /**
     * The caller sets this. It runs with the tapped form id before the sheet dismisses; when it is
     * null, a tap only dismisses the sheet.
     */
    var formSelectedCallback: ((String) -> Unit)? = null

    companion object BookmarkedFormSelectorFactory {
        fun create(formId: String?): BookmarkedFormSelectorBottomSheet {
            return BookmarkedFormSelectorBottomSheet().apply {
                val args = Bundle()
                args.setFormId(formId)
                arguments = args
            }
        }
    }

    /**
     * The fetch is dispatched every time the sheet starts, not only once.
     */
    override fun onStart() {
        super.onStart()
        store.dispatch(BookmarksRequests.FetchBookmarkedForms())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new controller is built for each created view, and its adapter replaces whatever
        // adapter the list had before.
        with(EpoxyController(this)) {
            view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }
    }

    private inner class EpoxyController(owner: LifecycleOwner) : BasePagedEpoxyController<String>(owner) {
        override fun buildDataSourceFactory(): DataSource.Factory<Int, String> {
            return DataSources.currentUser(owner)
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // Paged items can be null placeholders, and checkNotNull throws IllegalStateException
            // for those.
            checkNotNull(item)
            val cellData = BookCell.CellData.Form(item).apply {
                clickHandler = { _, formId ->
                    formSelectedCallback?.invoke(formId)
                    this@BookmarkedFormSelectorBottomSheet.dismiss()
                }
            }

            // For example, with a formId argument of "f2", only the cell for item "f2" is built as
            // selected.
            return BookCell.SelectableBookCellItem(owner, cellData, isSelected = item == formId)
        }
    }
}
