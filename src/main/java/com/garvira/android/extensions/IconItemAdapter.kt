/*
 * Shows each item as an icon_list_item row, setting the title on its title view and passing the
 * item's icon, tinted with icon_tint, to setIcon; items also carry an optional action callback.
 */
package com.garvira.android.extensions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import com.garvira.android.R

class IconItemAdapter(context: Context, private val items: List<IconItemAdapter.Item>) : ArrayAdapter<IconItemAdapter.Item>(context, R.layout.icon_list_item, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base adapter inflates or reuses the row and puts the item's toString() text in it,
        // which the title then replaces.
        val view = super.getView(position, convertView, parent)
        val text = view.findViewById<TextView>(R.id.icon_list_item_title)
        text.text = items[position].title
        items[position].icon?.let { iconResId ->
            AppCompatResources.getDrawable(view.context, iconResId)?.let { icon ->
                val iconWrapper = icon.withTint(ContextCompat.getColor(view.context, R.color.icon_tint))
                text.setIcon(iconWrapper)
            }
        }
        return view
    }

    data class Item(val title: String, val icon: Int?) {
        /**
         * Declared outside the constructor, so it is not part of the data class's equals, hashCode
         * or copy.
         */
        var action: (() -> Unit)? = null
    }
}
