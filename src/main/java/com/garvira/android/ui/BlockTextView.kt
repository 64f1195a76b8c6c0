/*
 * Draws only a filled rectangle in the current text colour, one line high, starting at the top
 * padding and spanning the width between the side paddings. onDraw never calls super, so the text
 * itself is not drawn.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Loading placeholder for a line of text: draws a solid block in the text colour, the height of
 * one line, where the text will appear.
 */
class BlockTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        blockPaint.color = currentTextColor
        val top = paddingTop.toFloat()
        canvas.drawRect(
            paddingLeft.toFloat(), top, (width - paddingRight).toFloat(), top + lineHeight, blockPaint
        )
    }
}
