package app.markup

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Sets [typeface] on the paint used to draw and to measure the text it covers.
 */
internal class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    /**
     * Measuring with the same typeface as drawing keeps the measured width equal to the drawn
     * text.
     */
    private fun applyTypeface(paint: Paint) { paint.typeface = typeface }
    override fun updateDrawState(ds: TextPaint) = applyTypeface(ds)
    override fun updateMeasureState(paint: TextPaint) = applyTypeface(paint)
}
