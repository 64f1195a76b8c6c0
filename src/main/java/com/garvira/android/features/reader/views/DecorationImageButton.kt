/*
 * Shows an annotation decoration as an image button inside a DecorationView and forwards taps to
 * openQuote. The layout is inflated once at construction, and each assignment to decoration
 * redraws the button's drawable from its isMine flag and counter.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import com.garvira.android.ui.createCounterDrawable
import com.garvira.android.R

class DecorationImageButton(context: Context, attrs: AttributeSet? = null) : DecorationView(context, attrs) {
    /**
     * Reading before the first assignment throws IllegalStateException. The setter stores the
     * value before redrawing because updateImage reads it back through this getter.
     */
    override var decoration: QuoteDecoration.Annotation
        get() = decorationOrNull ?: throw IllegalStateException()
        set(new) {
            decorationOrNull = new
            updateImage()
        }

    private var decorationOrNull: QuoteDecoration.Annotation? = null
    private val viewCache = mutableMapOf<Int, View?>()
    init {
        inflate(context, R.layout.decoration_image_button, this)
        (findCachedViewById(R.id.decorationButton) as ImageButton).setOnClickListener(this::onButtonClick)
    }

    private fun updateImage() {
        val view = findCachedViewById(R.id.decorationButton) as ImageButton
        view.setImageDrawable(context.createCounterDrawable(decoration.isMine, decoration.counter))
    }

    private fun onButtonClick(v: View) = openQuote()

    fun findCachedViewById(id: Int): View? {
        return viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
