/*
 * Draws text highlights as filled rounded rectangles, one color per item. setHighlights stores
 * enlarged copies of the given rects, picks the blend mode and asks for a redraw. onDraw then
 * paints every rect of every item in list order with one shared Paint.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.garvira.android.extensions.dpToPx

class HighlightsView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    data class Item(val rects: List<RectF>, @ColorInt val color: Int)

    private var highlights = listOf<Item>()
    private val paint = Paint().also { it.style = Paint.Style.FILL }
    private val highlightInset = context.dpToPx(-1.5f)
    private val cornerRadius = context.dpToPx(1.5f)

    fun setHighlights(items: List<Item>, useDarken: Boolean) {
        // Each rect is copied before insetting, so the caller's rects stay unchanged; a negative
        // inset grows every side, e.g. an inset of −3 px turns a 100 px wide rect into one 106 px
        // wide.
        this.highlights = items.map { h -> h.copy(rects = h.rects.map { r -> RectF(r).also { it.inset(highlightInset, highlightInset) } }) }
        // DARKEN keeps, per color channel, the darker of the highlight and the pixels below it;
        // LIGHTEN keeps the lighter.
        paint.xfermode = PorterDuffXfermode(if (useDarken) PorterDuff.Mode.DARKEN else PorterDuff.Mode.LIGHTEN)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        highlights.forEach { h ->
            paint.color = h.color
            h.rects.forEach { r ->
                canvas.drawRoundRect(r, cornerRadius, cornerRadius, paint)
            }
        }
    }
}
