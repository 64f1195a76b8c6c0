package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.R as Res

class BookStripCell(
    lifecycleOwner: LifecycleOwner,
    override val data: FormData
) : StoreEpoxyModel<List<String>>(lifecycleOwner, Res.layout.component_book_strips) {

  init {
    id("BookStripCell", data.toString())
  }

  /**
   * One inner controller per cell, holding the click handler from the form data.
   */
  private var controller = InnerEpoxyController(lifecycleOwner, data.onClick)

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<RecyclerView>(Res.id.componentRecyclerView).visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    view.findViewById<RecyclerView>(Res.id.componentRecyclerView).apply {
      // Horizontal list, so the strip scrolls sideways inside the vertical parent list.
      layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL)
      adapter = controller.adapter
    }
  }

  override fun unbind(view: View) {
    // Hidden on unbind and shown again on bind, so a recycled view does not display stale strip
    // content.
    view.findViewById<RecyclerView>(Res.id.componentRecyclerView).visibility = View.GONE
    super.unbind(view)
  }

  override val isStateful: Boolean
    get() = true

  override fun mapStateToProps(state: AppState): List<String> {
    // The strip content comes from the store, so it follows state changes while the cell is bound.
    return data.source.formIds(state)
  }

  override fun render(props: List<String>?, oldProps: List<String>?, view: View) {
    // A null props value clears the strip rather than keeping the old form ids.
    controller.formIds = props ?: emptyList()
  }
}
