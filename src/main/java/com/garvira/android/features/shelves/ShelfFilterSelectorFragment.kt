/*
 * Shows a bottom sheet listing every SortingShelvesKey and highlights the one stored for the
 * current shelf. The arguments name a shelf either by id, or by user id and slug when there is no
 * id. The chosen key is stored in state under the shelf id, or under userId + slug. A click stores
 * the new key, dispatches a fetch of the shelf's forms, calls onSortChanged and dismisses the
 * sheet.
 */
package com.garvira.android.features.shelves

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R.color as ColorIds
import com.garvira.android.R.layout as LayoutIds
import com.garvira.android.R.id as ViewIds
import com.garvira.android.components.CellView.CellData
import com.garvira.android.components.CellView.CellItem
import com.garvira.android.extensions.getShelfId
import com.garvira.android.extensions.getSlug
import com.garvira.android.extensions.getUserId
import com.garvira.android.flux.actions.ShelvesAction
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.requests.ShelvesRequests.SortingShelvesKey
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ShelfFilterSelectorFragment(val onSortChanged: () -> Unit) : BottomSheetDialogFragment() {

    val shelfId: String? get() = arguments?.getShelfId()
    val slug: Shelf.Slug? get() = arguments?.getSlug()
    val userId: String? get() = arguments?.getUserId()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(LayoutIds.shelfFilterSelector, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val controller = EpoxyController(this, shelfId, userId, slug)
        view.findViewById<RecyclerView>(ViewIds.sortOptions).adapter = controller.adapter
        controller.requestModelBuild()
    }

    /**
     * An inner class, so the row clicks can call the fragment's onSortChanged and dismiss.
     */
    private inner class EpoxyController(owner: LifecycleOwner, val shelfId: String?, val userId: String?, val slug: Shelf.Slug?) : BaseConnectedEpoxyController<Props>(owner) {
        override fun mapStateToProps(state: AppState): Props {
            // This must build the same key the click handler uses: the shelf id when present,
            // otherwise the user id string followed by the slug's string form. When no key is
            // stored, LAST_ADDED is shown as selected.
            val key = if(shelfId != null) shelfId else userId + slug
            return  Props(
                selectedShelfKey = state.shelves.sortingShelfParams[key] ?: SortingShelvesKey.LAST_ADDED
            )
        }

        /**
         * Adds one row per enum value in declaration order. The selected row gets selectedText and
         * the others pass 0.
         */
        override fun buildModels() {
            SortingShelvesKey.values()
                .forEach { key ->
                    CellItem(
                        CellData(
                            titleResId = key.getNameResId(),
                            titleTextColorId = if(key == props.selectedShelfKey) ColorIds.selectedText else 0
                        ).apply {
                            // The filter is stored before the fetch is dispatched. Without a shelf
                            // id, and with the user id or slug missing, nothing is dispatched, but
                            // onSortChanged and dismiss still run.
                            onClick = {
                                if(shelfId != null) {
                                    store.dispatch(ShelvesAction.SetShelfFilter(shelfId, key))
                                    store.dispatch(ShelvesRequests.GetShelfForms(shelfId, 50, 0))
                                } else if(userId != null && slug != null) {
                                    store.dispatch(ShelvesAction.SetShelfFilter(userId + slug, key))
                                    store.dispatch(ShelvesRequests.FetchSlugShelfFormsRequest.build(userId, slug, 0, 50))
                                }
                                onSortChanged.invoke()
                                dismiss()
                            }
                        }
                    ).addTo(this)
                }
        }
    }

    /**
     * Holds only the key currently stored for this shelf.
     */
    data class Props(
        val selectedShelfKey: SortingShelvesKey
    )
}
