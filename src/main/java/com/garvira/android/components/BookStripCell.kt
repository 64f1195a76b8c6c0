/*
 * Shows a horizontally scrolling strip of form cells as one row of an outer Epoxy list, driven by
 * store state. mapStateToProps picks a list of form ids from app state through data.source. render
 * passes that list to a nested controller, and its setter asks for a model rebuild. The nested
 * RecyclerView gets a horizontal layout manager and the controller's adapter once, when the view
 * is inflated.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.R
import android.content.Context
import androidx.navigation.Navigator
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseEpoxyController

class BookStripCell(
    lifecycleOwner: LifecycleOwner,
    override val data: FormData
) : StoreEpoxyModel<List<String>?>(lifecycleOwner, R.layout.component_book_strips) {

  init {
    // The id comes from data's toString, so two strips whose data prints the same get the same id.
    id("BookStripCell", data.toString())
  }

  /**
   * There is one controller per model instance, and it is kept across binds, so a rebind reuses
   * the adapter attached in onViewInflated.
   */
  private var controller = InnerEpoxyController(lifecycleOwner, data.onClick)

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<RecyclerView>(R.id.componentRecyclerView).visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    view.findViewById<RecyclerView>(R.id.componentRecyclerView).apply {
      layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL)
      adapter = controller.adapter
    }
  }

  override fun unbind(view: View) {
    // The recycler is hidden on unbind and made visible again in bind.
    view.findViewById<RecyclerView>(R.id.componentRecyclerView).visibility = View.GONE
    super.unbind(view)
  }

  override fun shouldSaveViewState(): Boolean =
    true

  override fun mapStateToProps(state: AppState): List<String>? {
    return data.source.select(state)
  }

  override fun render(props: List<String>?, oldProps: List<String>?, view: View) {
    // A null selection becomes an empty list, so the strip keeps only its header and footer
    // spacers.
    controller.formIds = props ?: emptyList()
  }

  class InnerEpoxyController(
    private val owner: LifecycleOwner,
    val onFormClick: (Form, Context, Navigator.Extras) -> Unit
  ) : BaseEpoxyController() {
    var formIds: List<String> = listOf()
      set(value) {
        field = value

        // Every assignment rebuilds the models, even when the new list equals the old one.
        requestModelBuild()
      }

    /**
     * Models are built in order: an 8dp header spacer, then an 8dp separator and a form cell for
     * each id, then a 16dp footer spacer. For example, ids [a, b] give HeaderSpacer,
     * FormSeparatora, form a, FormSeparatorb, form b, FooterSpacer, which is six models.
     */
    override fun buildModels() {
      FixedWidthComponent(
        key = "HeaderSpacer",
        widthDp = 8f
      ).addTo(this)

      formIds.forEach { formId ->
        FixedWidthComponent(
          key = "FormSeparator$formId",
          widthDp = 8f
        ).addTo(this)

        FormCell2.FormCellComponent(
          owner = owner,
          data = FormCell2.Data(
            formId = formId,
            showSource = true
          ).apply {
            onClick = onFormClick
          }
        ).addTo(this)
      }

      FixedWidthComponent(
        key = "FooterSpacer",
        widthDp = 16f
      ).addTo(this)
    }

    override val recycleChildrenOnDetach = false
  }
}
