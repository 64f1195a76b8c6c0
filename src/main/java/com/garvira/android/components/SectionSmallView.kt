/*
 * Renders a small section heading. SectionItem is a model for the a_section_small layout, and on
 * bind it hands its SectionData to SectionBinder. The binder writes the literal title, else the
 * string from titleResId, else empty text. Unlike CellView, the title view stays visible even when
 * empty.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts

class SectionSmallView
protected constructor() : FrameLayout(null) {

    data class SectionData(
        val title: CharSequence? = null,
        @StringRes val titleResId: Int = 0
    )

    class SectionItem(data: SectionData) :
            BaseEpoxyModel(Layouts.a_section_small) {

        override val data = data

        init {
            // The id comes from the data's toString, so two headings with the same title fields
            // share an id.
            id("SectionSmall", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)

            SectionBinder.bind(view, data)
        }
    }

    private companion object SectionBinder {
        private fun bind(view: View, data: SectionData?) {
            // Null data leaves the view exactly as it was.
            if (data == null) return

            view.findViewById<TextView>(Ids.titleView)
                .apply {
                    text = data.title ?: if (data.titleResId != 0) view.resources.getString(data.titleResId) else ""
                }
        }
    }
}
