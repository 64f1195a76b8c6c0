/*
 * Shows a fixed column inside a nested RecyclerView: a centered title, centered body text and a
 * button that opens a link taken from a string resource, with spacers between them. The outer
 * model attaches a private controller's adapter to the recycler once the view is inflated, then
 * asks that controller to build its rows. bind and unbind only switch the recycler's visibility.
 * The controller's rows never depend on outside state.
 */
package com.garvira.android.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.R
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyModel

class CreateCourseWidget: BaseEpoxyModel(R.layout.component_recycler)  {

  init {
    // Every instance gets the same fixed id.
    id("CreateCourseWidget")
  }

  /**
   * Each model instance owns one controller, whose adapter is attached to the recycler in
   * onViewInflated.
   */
  private var controller: EpoxyController = EpoxyController()

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<RecyclerView>(R.id.componentRecyclerView).visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    view.findViewById<RecyclerView>(R.id.componentRecyclerView).apply {
      layoutManager = UnpredictiveLinearLayoutManager(view.context)
      adapter = controller.adapter
    }
    // The build is requested only after the adapter is attached, so the built rows land in this
    // recycler.
    controller.requestModelBuild()
  }

  override fun unbind(view: View) {
    view.findViewById<RecyclerView>(R.id.componentRecyclerView).visibility = View.GONE
    super.unbind(view)
  }

  private class EpoxyController: BaseEpoxyController() {
    /**
     * Adds seven rows in a fixed order, each with its own key so that no keys repeat within the
     * controller.
     */
    override fun buildModels() {
      SpacerModel("TitleSpacer", 24f).addTo(this)
      KeyedReviewCell("Title", TextViewData(
        textResId = R.string.title,
        textColorId = R.color.titleColor,
        textAlignment = View.TEXT_ALIGNMENT_CENTER)).addTo(this)
      SpacerModel("BodySpacer", 12f).addTo(this)
      KeyedCell("Body", TextViewData(
        textResId = R.string.body,
        textColorId = R.color.bodyColor,
        textAlignment = View.TEXT_ALIGNMENT_CENTER)).addTo(this)
      SpacerModel("ButtonSpacer", 16f).addTo(this)
      // On click, the string resource is parsed as a URI and opened with ACTION_VIEW, using the
      // context that onClick receives.
      SecondaryButtonCell2("CreateCourseButton", ActionLabel(
        labelTextResId = R.string.createCourseButton,
        onClick = { context: Context ->
          context.startActivity(
            Intent(Intent.ACTION_VIEW,
              Uri.parse(context.getString(R.string.createCourseUrl))))
        })).addTo(this)
      SpacerModel("FooterSpacer", 24f).addTo(this)
    }
  }
}
