/*
 * Shows a full-width row holding a sort-order spinner for a store. The adapter lists every
 * SortingOrder constant in enum order with its localized title. Spinner position and enum index
 * stay aligned across getItem, onItemSelected and setSelection. bind attaches the adapter and a
 * listener that dispatches the chosen order followed by a footer-forms fetch for storeId, then
 * selects the current order.
 */
package com.garvira.android.components.bookstore

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.TextView
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.flux.requests.ExploreAction.FetchBookstoreFooterForms
import com.garvira.android.flux.requests.ExploreAction.SetSortingOrder
import com.garvira.android.flux.requests.ExploreAction.SetSortingOrder.SortingOrder
import com.garvira.android.ui.base.BaseEpoxyModel

class BookstoreFiltersEpoxyModel(val storeId: String,
                                 private val selectedSortingOrder: SetSortingOrder.SortingOrder)
  : BaseEpoxyModel(R.layout.item_filters), AppComponent {

  init {
    // The selected order is part of the id, so a change of order gives the row a new model id.
    id("BookstoreFiltersItemEpoxyModel", storeId, selectedSortingOrder.toString())
    spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
  }

  /**
   * Position n maps directly to SortingOrder.values()[n], and the count equals the number of
   * constants.
   */
  private class SortingOrderAdapter(private val context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = context
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): String {
      val sortingOrder = SortingOrder.values()[position]
      return context.getString(sortingOrder.titleResId)
    }

    override fun getCount(): Int {
      return SortingOrder.values().size
    }

    override fun getItemId(position: Int): Long {
      return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      // Reuses convertView when given, otherwise inflates the platform's simple_list_item_1.
      val view = convertView ?: inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
      view.findViewById<TextView>(android.R.id.text1)
        .apply {
          // setTextAppearance(int) exists only from API 23, so older devices keep the default text
          // appearance.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTextAppearance(R.style.default_spinner_item)
          }
          text = getItem(position)
        }
      return view
    }
  }

  override fun bind(view: View) {
    super.bind(view)

    // A fresh adapter is built on each bind from the view's context.
    val sortingOrderAdapter = SortingOrderAdapter(view.context)

    view.findViewById<Spinner>(R.id.item_bookstore_filters_sort).also {
      it.adapter = sortingOrderAdapter
      it.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          // update store sorting order and refetch
          store.dispatch(SetSortingOrder(SortingOrder.values()[position]))
          store.dispatch(FetchBookstoreFooterForms(storeId))
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
          // do nothing
        }
      }
      // Restores the current order by its enum index, e.g. the third constant maps to position 2.
      it.setSelection(SortingOrder.values().indexOf(selectedSortingOrder))
    }
  }
}
