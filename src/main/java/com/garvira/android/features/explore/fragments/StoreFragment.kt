/*
 * Shows one store's items in a grid RecyclerView built by StoreEpoxyController. The store id is
 * stored in the fragment arguments by newInstance and read back on every access. The controller is
 * created lazily with that id the first time it is used. onViewCreated gives the controller its
 * span count before the grid layout manager takes the controller's span lookup. Each start
 * dispatches a fetch for the store, and destroying the fragment resets the sorting order to null.
 */
package com.garvira.android.features.explore.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.extensions.getStoreId
import com.garvira.android.extensions.setStoreId
import com.garvira.android.features.explore.StoreEpoxyController
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.ui.UnpredictiveGridLayoutManager
import com.garvira.android.ui.base.EpoxyFragment

class StoreFragment : EpoxyFragment() {
    companion object {
        fun newInstance(storeId: String): StoreFragment {
            return StoreFragment().apply {
                arguments = Bundle().apply {
                    setStoreId(storeId)
                }
            }
        }
    }

    /**
     * Built only on first use, so storeId is read after the arguments exist; the same controller
     * instance is then kept for the fragment's lifetime.
     */
    private val controllerLazy = lazy { StoreEpoxyController(this, storeId) }
    private val controller: StoreEpoxyController by controllerLazy
    override fun createEpoxyController(): EpoxyController = controller

    /**
     * Throws IllegalStateException when the arguments are missing or lack a store id, so instances
     * must come from newInstance.
     */
    val storeId: String
        get() = arguments?.getStoreId() ?: throw IllegalStateException()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The span count must reach the controller before its spanSizeLookup is given to the
        // layout manager below, so sizes are computed for the same column count.
        val spanCount = view.context.resources.getInteger(R.integer.span_count)
        controller.setSpanCount(spanCount)
        getRecyclerView()?.let {
            // Use a grid layout manager so that we can specify custom span counts.
            val layoutManager = UnpredictiveGridLayoutManager(view.context, spanCount)
            layoutManager.spanSizeLookup = controller.spanSizeLookup
            it.layoutManager = layoutManager
        }
        // Adds horizontal and vertical cell spacing from dimension resources, adjusted per item by
        // SpacingDecoration.
        getRecyclerView()?.addItemDecoration(
            GridSpacingDecoration().apply {
                offsetProvider =
                    SpacingDecoration(
                        hSpacing = view.context.resources.getDimension(R.dimen.cell_h_spacing).toDouble(),
                        vSpacing = view.context.resources.getDimension(R.dimen.cell_v_spacing).toDouble()
                    )
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_store, container, false)
    }

    override fun getRecyclerView(): RecyclerView? = view?.findViewById(R.id.rv)

    override fun onStart() {
        super.onStart()
        // Runs on every start, not only the first, so the store is fetched again each time the
        // fragment becomes visible.
        store.dispatch(ExploreAction.FetchBookstore(storeId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Dispatched before super.onDestroy so the sorting order chosen here does not carry over
        // to the next store screen.
        store.dispatch(ExploreAction.SetSortingOrder(null))
        super.onDestroy()
    }

    /**
     * Changes the base grid offsets in two cases. The item at position 0 gets no bottom offset. An
     * item whose span fills the row gets no left or right offset. For example, with spanCount 2,
     * an item at position 3 with spanSize 2 keeps its top and bottom but loses its side offsets.
     * Position 0 with spanSize 1 loses only its bottom offset.
     */
    private class SpacingDecoration(hSpacing: Double, vSpacing: Double) : GridSpacingDecoration.GridSpacing(hSpacing, vSpacing) {
        override fun getOffsets(adapterPosition: Int, viewType: Int, spanIndex: Int, spanSize: Int, spanCount: Int): GridSpacingDecoration.Offsets {
            val rawOffsets = super.getOffsets(adapterPosition, viewType, spanIndex, spanSize, spanCount)
            val offsetsWithoutSpacingAtTop = when {
                adapterPosition == 0 -> rawOffsets.copy(bottom = 0.0)
                else -> rawOffsets
            }
            return when {
                spanSize >= spanCount -> offsetsWithoutSpacingAtTop.copy(left = 0.0, right = 0.0)
                else -> offsetsWithoutSpacingAtTop
            }
        }
    }
}
