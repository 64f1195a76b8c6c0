package com.garvira.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import kotlin.math.roundToInt
import com.garvira.android.R.font as Fonts
import com.garvira.android.R.string as Strings

/**
 * A `CounterDrawable` instance is a simple `Drawable` implementation that draws the counter on the canvas.
 */
class CounterDrawable(
    counterText: CharSequence,
    typeface: Typeface?,
    @ColorInt textColor: Int,
    textSize: Float,
    private val verticalShiftPx: Float
) : Drawable() {
    /** The text value. */
    private val text: CharSequence

    /** The paint used to draw the text. */
    private val paint: Paint

    /** Caching the text width and height for this instance. */
    private val textWidth: Int
    private val textHeight: Int

    /** The bounds of the text; calculated once and cached. */
    private val textBounds: Rect

    /*
     * override fun
     */

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // With Align.CENTER, x is the horizontal centre. The baseline sits half the glyph height
        // below the vertical centre, plus the shift. Example: bounds 40 px high and text 10 px
        // high put the baseline at 20 + 5 = 25 px, before the shift.
        canvas.drawText(
            text,
            0,
            text.length,
            bounds.centerX().toFloat(),
            bounds.centerY() + textBounds.height() / 2f + verticalShiftPx,
            paint
        )
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun getIntrinsicHeight(): Int {
        return textHeight
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun getIntrinsicWidth(): Int {
        return textWidth
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun getOpacity(): Int {
        return paint.alpha
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    /**
     * {@inheritDoc}
     *
     * @override
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }

    /*
     * companion
     */

    companion object {
        /*
         * fun
         */

        /**
         * Creates and returns a `CounterDrawable`.
         *
         * @param context The `Context` referenced for the `ContextCompat` and `Resources` classes.
         * @param counter The counter value to display.
         * @param textColorResId The resource ID of the color to use for the text.
         * @param verticalShiftDp The vertical shift of the text, in dp.
         *
         * @return The counter drawable.
         */
        fun create(context: Context, counter: Int, @ColorRes textColorResId: Int, verticalShiftDp: Float): CounterDrawable {
            val font = ResourcesCompat.getFont(context, Fonts.counter)
            // Zero or negative gives empty text, which draws nothing and has zero width. 1 to 99
            // are shown as digits, and anything above uses the string resource.
            val text = if (counter <= 0) "" else if (counter <= 99) "$counter" else context.resources.getString(Strings.quote_decoration_99plus)
            return CounterDrawable(
                text,
                font,
                ContextCompat.getColor(context, textColorResId),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.resources.displayMetrics),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalShiftDp, context.resources.displayMetrics)
            )
        }
    }

    /*
     * init
     */

    init {
        text = counterText

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = textColor
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = textSize
        paint.setTypeface(typeface)

        // The text never changes, so width, height and bounds are measured once and stay valid.
        textWidth = paint.measureText(text, 0, text.length).roundToInt()
        // This is the font's recommended line spacing, so the intrinsic height is the line height,
        // not the glyph height.
        textHeight = paint.getFontMetricsInt(null)

        val bounds = Rect()
        // The tight glyph bounds are used only for vertical centring in draw(). Empty text gives
        // an empty rect.
        paint.getTextBounds(text.toString(), 0, text.length, bounds)
        textBounds = bounds
    }
}
