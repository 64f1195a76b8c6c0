package com.garvira.android.ui

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.garvira.android.components.CellView

/**
 * A simple list adapter class that displays `CellView` components.
 */
class ItemListAdapter(private val data: List<CellView.CellData>) : BaseAdapter() {

    /*
     * override fun
     */

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun getCount(): Int {
        return data.size
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun getItem(position: Int): Any {
        // An out-of-range position throws IndexOutOfBoundsException.
        return data[position]
    }

    /**
     * {@inheritDoc}
     *
     * @override
     *
     * Note that the item id is the position.
     */
    override fun getItemId(position: Int): Long {
        // Ids are positions, so they do not stay with an item when the list changes.
        return position.toLong()
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused only if it is a CellView, and bind overwrites its previous
        // content.
        val cell = (convertView as? CellView) ?: CellView(parent.context)
        cell.bind(data[position])
        return cell
    }
}
