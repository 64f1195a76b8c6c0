/*
 * Span that fills a color behind only the text of each line, not the whole line width.
 */
package com.garvira.android.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.LineBackgroundSpan

@Suppress("KDocMissingDocumentation")
class LineBackgroundColorSpan(private val bgColor: Int) : LineBackgroundSpan {
    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lnum: Int
    ) {
        // The same paint goes on to draw the text, so its color is saved here and restored after
        // the rectangle is drawn.
        val textColor = paint.getColor()
        // The rectangle spans the measured width of this line's characters, from the line top down
        // to the descent below the baseline.
        canvas.drawRect(
            RectF(
                left.toFloat(),
                top.toFloat(),
                left + paint.measureText(text, start, end),
                baseline + paint.fontMetrics.descent,
            ),
            paint.apply { setColor(bgColor) },
        )
        paint.setColor(textColor)
    }
}
