/*
 * Shows a full-width row of crossline forms. The model id comes from the crossline content, and
 * each bind asks the store to batch-fetch all listed form ids. buildCrosslineModels then adds one
 * list-mode BookstoreFormItem per form id to the inner controller, and each item carries click
 * analytics. The base class gets the layout, the content through crosslineContent and the inner
 * list through findRecyclerView.
 */
package com.garvira.android.components.bookstore

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import analytics.crosslineFormMetadata
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.BookstoreContent

class BookstoreCrosslineFormsEpoxyModel(private val owner: LifecycleOwner,
                                        private val crosslineForms: BookstoreContent.Crossline.Forms)
    : BaseBookstoreCrosslineEpoxyModel(R.layout.item_crossline_forms) {

  init {
    // The id comes from the content's string form, so rows with different crossline content get
    // different ids.
    id("BookstoreCrosslineForms", crosslineForms.toString())
    // Returning the total span count makes the row fill the whole grid width.
    spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
  }

  override fun bind(view: View) {
    super.bind(view)

    // A single batch request covers every form id in the row instead of one request per child
    // item.
    store.dispatch(FormsRequests.BatchFetch(crosslineForms.formIds))
  }

  /**
   * The index is part of each child id, so a form id listed twice still gets distinct ids, e.g.
   * ("Book","0","f1") and ("Book","2","f1").
   */
  override fun buildCrosslineModels(controller: EpoxyController) {
    crosslineForms.formIds
      .forEachIndexed { index, formId ->
        BookstoreFormItem(owner, formId, DisplayMode.LIST)
          .also { item ->
            item.id("Book", index.toString(), formId)
            item.setEventSource("Store - Click Crossline Book")
            // Event params are built per form id from the crossline content.
            item.setEventParams(crosslineForms.crosslineFormMetadata(formId))
          }
          .addTo(controller)
      }
  }

  override val crosslineContent: BookstoreContent.Crossline
    get() = crosslineForms

  /**
   * The inner list is looked up by R.id.recyclerView inside item_crossline_forms.
   */
  override fun findRecyclerView(view: View): RecyclerView {
    return view.findViewById(R.id.recyclerView)
  }
}
