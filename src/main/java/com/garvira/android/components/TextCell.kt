/*
 * Abstract Epoxy model that binds a TextViewData onto the TextView with id textView in a layout
 * the subclass chooses. It shows either literal text or a formatted string resource, then applies
 * the optional font, colour, alignment, line limit and ellipsis.
 */
package com.garvira.android.components

import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

abstract class TextCell(key: CharSequence, override val data: TextViewData, @LayoutRes layoutRes: Int) :
    BaseEpoxyModel(layoutRes) {

    init {
        id(key)
    }

    /**
     * Throws an IllegalStateException with no message if the layout has no R.id.textView.
     */
    private fun findTextView(v: View): TextView {
        return v.findViewById(R.id.textView)
            ?: throw IllegalStateException()
    }

    override fun bind(view: View) {
        super.bind(view)
        val textView = findTextView(view)
        // Literal text takes priority over textResId, a resource id of 0 means none, and with
        // neither set the view shows an empty string.
        textView.text = when {
            data.text != null -> data.text
            data.textResId != 0 -> view.resources.getString(data.textResId, *data.textResFormatArgs.toTypedArray())
            else -> ""
        }
        // A font or colour id of 0 leaves the layout's own typeface or colour in place.
        if (data.textFontResId != 0) {
            textView.typeface = ResourcesCompat.getFont(view.context, data.textFontResId)
        }
        if (data.textColorId != 0) {
            textView.setTextColor(ContextCompat.getColor(view.context, data.textColorId))
        }
        textView.textAlignment = data.textAlignment
        // A null maxLines means no line limit.
        textView.maxLines = data.maxLines ?: Integer.MAX_VALUE
        textView.ellipsize = data.truncateAt
        // LinkMovementMethod lets clickable spans in the text respond to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
