/*
 * Builds a navigation row from three parts. Data describes the icon, title, label, background and
 * separator. NavCellItem is an epoxy model that carries a Data and an optional click callback.
 * NavCellBinder, shared through the companion, applies both to the row's views. On every bind, the
 * binder sets each shown property either from Data or back to a default, so a recycled row does
 * not keep a previous tint, colour, label or action.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

class NavCellView protected constructor(): FrameLayout(null) {

    /**
     * A value of 0 means "not set" for every resource id field. When both a CharSequence and its
     * resource id are set, the CharSequence wins.
     */
    data class Data(
        val startIconResId: Int = 0,
        @ColorRes val iconTintResId: Int = R.color.defaultIconTint,
        val title: CharSequence? = null,
        @StringRes val titleResId: Int = 0,
        @ColorRes val titleColorResId: Int = 0,
        val label: CharSequence? = null,
        @StringRes val labelResId: Int = 0,
        @ColorRes val backgroundColorResId: Int = 0,
        var showSeparator: Boolean = true
    )

    class NavCellItem(override val data: Data) : BaseEpoxyModel(R.layout.navCell) {
        private var clickListener: ((Context) -> Unit)? = null

        init {
            // The id comes from data.toString(), and a data class includes every field in that
            // string. Rows with equal Data therefore share an id, and the click callback is not
            // part of it.
            id("NavCell", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            binder.bind(view, data, clickListener)
        }

        override fun unbind(view: View) {
            // With null data, the binder only calls setOnClickListener(null) on the root view;
            // every other view keeps what bind set.
            binder.bind(view, null, null) // clears the click listener
            super.unbind(view)
        }

        /**
         * Returns the model so calls can be chained. bind reads clickListener when it runs, so the
         * listener must be set before binding.
         */
        fun setClickListener(listener: ((Context) -> Unit)?) = apply {
            clickListener = listener
        }
    }

    class NavCellBinder {
        fun bind(view: View, data: Data?, clickListener: ((Context) -> Unit)?) {
            if (data == null) {
                // unbind
                view.setOnClickListener(null)
                return
            }

            // icon
            if (data.iconTintResId != 0) {
                val tintList = ContextCompat.getColorStateList(view.context, data.iconTintResId)
                ImageViewCompat.setImageTintList(view.findViewById<ImageView>(R.id.startIcon), tintList)
            } else {
                ImageViewCompat.setImageTintList(view.findViewById<ImageView>(R.id.startIcon), null)
            }
            if (data.startIconResId != 0) {
                view.findViewById<ImageView>(R.id.startIcon).setImageResource(data.startIconResId)
                view.findViewById<ImageView>(R.id.startIcon).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.startIcon).visibility = View.GONE
            }

            // title text
            view.findViewById<TextView>(R.id.titleText).text = when {
                data.title != null -> data.title
                data.titleResId != 0 -> view.resources.getString(data.titleResId)
                else -> ""
            }
            // Falls back to defaultTitleColor when no colour id is given.
            view.findViewById<TextView>(R.id.titleText)
                .setTextColor(ContextCompat.getColor(view.context, if (data.titleColorResId != 0) data.titleColorResId else R.color.defaultTitleColor))

            // label
            view.findViewById<TextView>(R.id.labelText).also {
                it.text = when {
                    data.label != null -> data.label
                    data.labelResId != 0 -> view.resources.getString(data.labelResId)
                    else -> ""
                }
                // The label is hidden whenever it resolves to blank text; a label of "  " is
                // hidden too.
                it.visibility = if (!it.text.isNullOrBlank()) View.VISIBLE else View.GONE
            }

            // background color
            if (data.backgroundColorResId != 0) {
                view.setBackgroundColor(ContextCompat.getColor(view.context, data.backgroundColorResId))
            } else {
                // Resource 0 removes any background left from an earlier bind.
                view.setBackgroundResource(0)
            }

            // separator
            view.findViewById<DividerView>(R.id.divider).visibility = if (data.showSeparator) View.VISIBLE else View.GONE

            // click listener
            if (clickListener != null) {
                view.findViewById<View>(R.id.actionView).setOnClickListener {
                    invokeClick(clickListener, view, it)
                }
                view.findViewById<View>(R.id.actionView).visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.actionView).setOnClickListener(null)
                view.findViewById<View>(R.id.actionView).visibility = View.GONE
            }
        }

        /**
         * The callback receives the row's context, not the view that was tapped.
         */
        private fun invokeClick(clickListener: (Context) -> Unit, view: View, clicked: View) {
            val context = view.context
            clickListener(context)
        }
    }

    companion object {
        val binder = NavCellBinder()
    }


}
