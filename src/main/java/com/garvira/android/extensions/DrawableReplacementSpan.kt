/*
 * Base span that draws a subclass-supplied drawable in place of its text, sized from the paint's
 * text size. getSize and draw share a cache keyed on text size, held weakly so it can be rebuilt
 * after collection. getSize reserves the drawable's width less twice the inset and reshapes the
 * line metrics. draw places the drawable so that the fraction getVerticalOffsetRatio of its height
 * falls below the baseline.
 */
package com.garvira.android.extensions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

abstract class DrawableReplacementSpan : ReplacementSpan() {
    private var horizontalInset = 0f
    private var drawableTextSize = 0f
    private var drawableRef: WeakReference<Drawable>? = null

    private fun getCachedDrawable(textSize: Float): Drawable? {
        val drawable = drawableRef?.get()

        // The drawable is rebuilt when the text size changes or the reference was cleared; a null
        // from getDrawable keeps the old cache, and callers then skip the span.
        return if (drawable != null && drawableTextSize == textSize) {
            drawable
        } else {
            getDrawable(textSize)?.also {
                drawableRef = WeakReference(it)
                drawableTextSize = textSize
            }
        }
    }

    protected open fun getHorizontalInset(): Float {
        return horizontalInset
    }

    protected abstract fun getDrawable(textSize: Float): Drawable?

    protected abstract fun getVerticalOffsetRatio(): Float

    override fun draw(canvas: Canvas,
                      text: CharSequence?,
                      start: Int,
                      end: Int,
                      x: Float,
                      top: Int,
                      y: Int,
                      bottom: Int,
                      paint: Paint) {
        val drawable = getCachedDrawable(paint.textSize) ?: return
        canvas.save()
        canvas.translate(
                x - getHorizontalInset(),
                y - drawable.bounds.bottom * (1 - getVerticalOffsetRatio())
        )
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int,
                         fm: Paint.FontMetricsInt?): Int {
        val drawable = getCachedDrawable(paint.textSize) ?: return 0
        val bounds = drawable.bounds

        if (fm != null) {
            // For example, a 40px-tall drawable with ratio 0.25 gives ascent -30 and descent 10.
            fm.ascent = (-bounds.bottom * (1 - getVerticalOffsetRatio())).roundToInt()
            fm.descent = bounds.bottom + fm.ascent
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }

        return bounds.right - (getHorizontalInset() * 2).roundToInt()
    }
}
