/*
 * Draws one drawable stretched over the padded area, with the drawable's level standing for
 * progress. The progress setter clamps the value, sets the level and redraws, and animateProgress
 * drives that same setter from a ValueAnimator.
 */
package com.garvira.android.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import com.garvira.android.R
import kotlin.math.roundToInt

/**
 * Circular progress: draws its indicator, a level-driven ring drawable, swept to [progress]
 * (0 to 1).
 */
class CircularProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var indicator: Drawable? = null
    private var animator: ValueAnimator? = null

    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 1f)
            // Levels run from 0 to 10000: for example, 0.37 gives 3700, and 1.5 is first clamped
            // to 1, giving 10000.
            indicator?.level = (field * MAX_LEVEL).roundToInt()
            invalidate()
        }

    init {
        setIndicatorResource(R.drawable.group_reading_pb_ring)
    }

    fun setIndicatorResource(@DrawableRes resId: Int) {
        indicator = AppCompatResources.getDrawable(context, resId)?.mutate()
        // The self-assignment runs the setter, which gives the new drawable the current level and
        // triggers a redraw.
        progress = progress
    }

    /**
     * Moves the ring from the current progress to [target] over [duration] milliseconds.
     */
    fun animateProgress(target: Float, duration: Long) {
        // Cancelling first keeps two animators from both setting progress; the new one starts from
        // wherever the old one stopped.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(progress, target).also {
            it.duration = duration
            it.addUpdateListener { animation -> progress = animation.animatedValue as Float }
            it.start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        indicator?.run {
            setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            draw(canvas)
        }
    }

    private companion object {
        const val MAX_LEVEL = 10000
    }
}
