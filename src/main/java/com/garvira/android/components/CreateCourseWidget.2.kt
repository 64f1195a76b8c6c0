package com.garvira.android.components

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R as Res

class CreateCourseWidget: BaseEpoxyModel(Res.layout.component_recycler)  {

  init {
    // Fixed id, so only one such widget can appear in a single list.
    id("CreateCourseWidget")
  }

  private var controller: EpoxyController = EpoxyController()

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<RecyclerView>(Res.id.componentRecyclerView).visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    view.findViewById<RecyclerView>(Res.id.componentRecyclerView).apply {
      layoutManager = UnpredictiveLinearLayoutManager(view.context)
      adapter = controller.adapter
    }
    // Models are built only after the adapter is attached to the inflated RecyclerView.
    controller.requestModelBuild()
  }

  override fun unbind(view: View) {
    // Hidden on unbind and shown again on bind, so a recycled view does not show stale content.
    view.findViewById<RecyclerView>(Res.id.componentRecyclerView).visibility = View.GONE
    super.unbind(view)
  }
}
