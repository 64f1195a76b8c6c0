/*
 * Shows a highlight decoration as an image button inside a DecorationView and forwards taps to
 * openQuote. Each assignment to decoration stores it and rebuilds the drawable from the
 * highlight's reader theme, color and counter.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import com.garvira.android.ui.createHighlightCounterDrawable
import com.garvira.android.R

class DecorationToggleButton(context: Context, attrs: AttributeSet? = null) : DecorationView(context, attrs) {
    override var decoration: QuoteDecoration.Highlight
        get() = decorationOrNull ?: throw IllegalStateException()
        set(new) {
            decorationOrNull = new
            updateImage()
        }

    private var decorationOrNull: QuoteDecoration.Highlight? = null
    private val viewCache = mutableMapOf<Int, View?>()
    init {
        inflate(context, R.layout.decoration_toggle_button, this)
        (findCachedViewById(R.id.decorationButton) as ImageButton).setOnClickListener(this::onButtonClick)
    }

    private fun updateImage() {
        val view = findCachedViewById(R.id.decorationButton) as ImageButton
        view.setImageDrawable(context.createHighlightCounterDrawable(decoration.readerTheme, decoration.color, decoration.counter))
    }

    private fun onButtonClick(v: View) = openQuote()

    /**
     * Returns a view found once under this button and then served from viewCache. A lookup that
     * finds nothing is not cached, so it is retried on every call.
     */
    fun findCachedViewById(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
