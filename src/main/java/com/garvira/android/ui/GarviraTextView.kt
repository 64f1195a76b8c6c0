/*
 * Routes every setText call through SpanStyler so that fonts and links are applied before the text
 * reaches the view.
 */
package com.garvira.android.ui

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.garvira.android.extensions.SpanStyler

class GarviraTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    val attrs: AttributeSet? = attrs

    init {
        includeFontPadding = false
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType) {
        var newText = text
        if (newText == null) {
            newText = ""
        }
        // Null becomes empty text, and wrapping in a SpannableString lets the styler attach spans
        // even to plain strings.
        newText = SpannableString(newText)
        SpanStyler.applyFonts(newText, context)
        SpanStyler.applyLinks(newText, this)

        super.setText(newText, type)
    }
}
