/*
 * Binds a clickable link row from a list model. DefaultLinkCell holds a LinkCellData and an
 * optional click handler, and hands both to a shared bind helper in the private companion. That
 * helper sets the back and forward icons, the title and the bottom divider. It then either turns
 * the row into a selectable, clickable item or removes both its background and its click listener.
 * Unbinding calls the same helper with null data, which only detaches the click listener. The
 * handler is read at bind time, so it must be set through setOnClick before binding.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

class LinkCellView protected constructor() : FrameLayout(null) {
    internal class DefaultLinkCell(
        override val data: LinkCellData
    ) : BaseEpoxyModel(R.layout.view_holder_link_cell) {

        /**
         * Read only when bind runs; changing it afterwards takes effect on the next bind.
         */
        private var onClick: (() -> Unit)? = null

        init {
            // The id includes every data field through toString, so changing any field gives a new
            // id.
            id("DefaultLinkCell", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            LinkCellView.bind(view, data, onClick)
        }

        override fun unbind(view: View) {
            // The null-data path only clears the click listener and leaves icons and title as they
            // were.
            LinkCellView.bind(view, null, null)
            super.unbind(view)
        }

        fun setOnClick(onClick: (() -> Unit)?) {
            this.onClick = onClick
        }
    }

    data class LinkCellData(
        val title: CharSequence? = null,
        val titleResId: Int = 0,
        val showBackIcon: Boolean = false,
        val showForwardIcon: Boolean = false,
        val showSeparator: Boolean = false
    ) {
        override fun toString(): String =
            "Data(title=$title, titleResId=$titleResId, showBackIcon=$showBackIcon, " +
                "showForwardIcon=$showForwardIcon, showSeparator=$showSeparator)"
    }

    private companion object {
        fun bind(view: View, data: LinkCellData?, onClick: (() -> Unit)?) {
            if (data == null) {
                view.setOnClickListener(null)
                return
            }

            val back = view.findViewById<ImageView>(R.id.back)
            back.visibility = if (data.showBackIcon) View.VISIBLE else View.GONE

            val title = view.findViewById<TextView>(R.id.title)
            // An explicit title wins over the resource id. A titleResId of 0 means no resource, so
            // a null title with id 0 shows an empty string.
            title.text = data.title ?: if (data.titleResId != 0) {
                view.context.getString(data.titleResId)
            } else {
                ""
            }

            val forward = view.findViewById<ImageView>(R.id.forward)
            forward.visibility = if (data.showForwardIcon) View.VISIBLE else View.GONE

            val bottomDivider = view.findViewById<DividerView>(R.id.bottomDivider)
            bottomDivider.visibility = if (data.showSeparator) View.VISIBLE else View.GONE

            // Without a handler, the background is reset to none and the listener removed, so a
            // reused view keeps no earlier ripple or action.
            if (onClick != null) {
                view.setSelectableBackground()
                view.setOnClickListener { onClick.invoke() }
            } else {
                view.setBackgroundResource(0)
                view.setOnClickListener(null)
            }
        }
    }
}
