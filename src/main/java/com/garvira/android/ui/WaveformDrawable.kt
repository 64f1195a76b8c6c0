/*
 * Paints a synthetic waveform: vertical bars centered on the middle line, whose heights follow the
 * absolute value of a sine, giving one hump per peak. Drawing is clipped horizontally by the level
 * (0 to 10000), so the level acts as progress, and changing phase shifts the wave. Each shape
 * property checks its range and invalidates on set. Tint is applied as a PorterDuff color filter
 * that is rebuilt when the tint, the mode or the state changes.
 */
package com.garvira.android.ui

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.Drawable

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Synthetic waveform drawable.
 */
class WaveformDrawable : Drawable() {
    /**
     * Type of the default constant state.
     */
    internal inner class waveform_drawable_state : ConstantState() {
        override fun getChangingConfigurations(): Int = 0

        /**
         * As an inner class, it copies this drawable's values at the moment newDrawable runs, not
         * when the state object was created.
         */
        override fun newDrawable(): Drawable = WaveformDrawable().also {
            it.phase = this@WaveformDrawable.phase
            it.density = this@WaveformDrawable.density
            it.fraction = this@WaveformDrawable.fraction
            it.scale = this@WaveformDrawable.scale
            it.count = this@WaveformDrawable.count
            it.offset = this@WaveformDrawable.offset
            it.tint = this@WaveformDrawable.tint
            it.tintMode = this@WaveformDrawable.tintMode
            // The filter is computed from the new drawable's own state set.
            it.updateColorFilter(it.state)
        }
    }

    /**
     * Current animation phase, in radians.
     */
    var phase: Float = (Math.PI / 2.0).toFloat()
        set(phase) {
            field = phase
            invalidateSelf()
        }

    /**
     * Width of a peak relative to the drawable's height.
     */
    var density: Float = 2.5f
        set(density) {
            // Must be positive because the peak count divides by height times density.
            require(density > 0f)
            field = density
            invalidateSelf()
        }

    /**
     * Minimum bar height, relative to half the drawable's height.
     */
    var fraction: Float = 0.1f
        set(fraction) {
            require(fraction >= 0f)
            field = fraction
            invalidateSelf()
        }

    /**
     * Maximum bar height, relative to half the drawable's height.
     */
    var scale: Float = 1.0f
        set(scale) {
            require(scale > 0f)
            field = scale
            invalidateSelf()
        }

    /**
     * Number of bars drawn per peak.
     */
    var count: Int = 10
        set(count) {
            require(count >= 1)
            field = count
            invalidateSelf()
        }

    /**
     * Width of each bar relative to the step between bars.
     */
    var offset: Float = 0.4f
        set(offset) {
            require(offset >= 0f)
            field = offset
            invalidateSelf()
        }

    private val paint = Paint().apply {
        this.style = Paint.Style.FILL
        this.color = Color.BLACK
        this.isAntiAlias = true
    }

    private val clipBounds = Rect()

    private var tint: ColorStateList? = null

    private var tintMode: PorterDuff.Mode? = null

    init {
        // The drawable starts at full level, so the whole waveform shows until a lower level is
        // set.
        setLevel(10000)
    }

    override fun draw(canvas: Canvas) {
        val width = bounds.width()
        val height = bounds.height()
        if (width <= 0f || height <= 0f) {
            return
        }
        // Half bar heights range from min to min + max. For example, height 40, fraction 0.1 and
        // scale 1 give min 2 and max 18, so bars are 4 to 40 px tall.
        val min = height / 2f * fraction
        val max = height / 2f * (scale - fraction)

        // Compute the number of peaks required to fill the available width, based on the density.
        val peaks = (width / (height * density)).coerceAtLeast(1f).roundToInt()
        // For example, width 300, height 40 and density 2.5 give 3 peaks. Each peak spans 100 px,
        // which with count 10 gives a 10 px bar step and a 4 px barWidth.
        val peaksDivWidth = width / peaks.toFloat()
        val barDivPeak = peaksDivWidth / count
        val barWidth = barDivPeak * offset
        val halfWaveLength = 1f / count / 2f
        copyBounds(clipBounds)
        // The level is clamped to 0..10000 and maps linearly onto the width; for example, level
        // 5000 over 300 px keeps the left 150 px.
        clipBounds.right = clipBounds.left + (clipBounds.width().toFloat() * level.coerceIn(0, 10000).toFloat() / 10000f).roundToInt()
        val saveCount = canvas.save()
        canvas.clipRect(clipBounds)
        try {
            for (peak in 0 until peaks) {
                // Peaks are spaced over the width minus one bar step, so the extra bar of the last
                // peak lands at the right end. In the example, peak starts are about 96.67 px
                // apart and the final bar starts at 290 px.
                val min2 = bounds.left + peak * (width - barDivPeak) / peaks
                val totalBarWidth = peak.toFloat() + 1f
                // Only the final peak draws count + 1 bars. The other peaks stop one short because
                // that position is the next peak's first bar.
                val stepsForThisPeak = if (totalBarWidth < peaks.toFloat()) {
                    count
                } else {
                    count + 1
                }
                for (step in 0 until stepsForThisPeak) {
                    // step / count times PI covers half a sine period across a peak. phase shifts
                    // the wave, and halfWaveLength adds a small fixed offset, 0.05 for count 10.
                    val halfBarDivWidth = abs(sin(step.toFloat() / count * Math.PI + phase + halfWaveLength)).toFloat() * max + min
                    val stepDivPeak = (width - barDivPeak) / peaks.toFloat()
                    val x = min2 + stepDivPeak * step / count
                    canvas.drawRect(x, bounds.top + height / 2f - halfBarDivWidth, x + barWidth, bounds.top + height / 2f + halfBarDivWidth, paint)
                }
            }
        } finally {
            canvas.restoreToCount(saveCount)
        }
    }

    override fun getConstantState(): ConstantState? = waveform_drawable_state()

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun isStateful(): Boolean = tint?.isStateful == true

    override fun onLevelChange(level: Int): Boolean {
        invalidateSelf()
        return true
    }

    override fun onStateChange(state: IntArray): Boolean {
        updateColorFilter(state)
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.setColorFilter(colorFilter)
    }

    /**
     * Choosing SCREEN when no mode is set yet means a tint list alone is enough to build a filter.
     */
    override fun setTintList(tint: ColorStateList?) {
        this.tint = tint
        if (tintMode == null) {
            tintMode = PorterDuff.Mode.SCREEN
        }
        updateColorFilter(state)
    }

    override fun setTintMode(tintMode: PorterDuff.Mode?) {
        this.tintMode = tintMode
        updateColorFilter(state)
    }

    private fun updateColorFilter(state: IntArray) {
        val tint = tint
        val tintMode = tintMode
        // There is no filter unless both tint and mode are present, and a state with no matching
        // tint color uses 0. The result replaces any filter set through setColorFilter.
        val colorFilter = if (tint != null && tintMode != null) {
            PorterDuffColorFilter(tint.getColorForState(state, 0), tintMode)
        } else {
            null
        }
        paint.setColorFilter(colorFilter)
        invalidateSelf()
    }
}
