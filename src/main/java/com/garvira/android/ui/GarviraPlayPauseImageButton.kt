/*
 * Swaps an image button between two animated vector drawables, picking the small or large pair
 * from the size attribute. Each animateTo call shows its target drawable at once when the current
 * drawable is not a running animation; otherwise it queues the swap for the end of the running
 * animation through a callback. The two callbacks cancel each other's registration, so after the
 * running animation finishes only the most recently requested target is shown.
 */
package com.garvira.android.ui

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.garvira.android.R

class GarviraPlayPauseImageButton(context: Context, attrs: AttributeSet?) : AppCompatImageButton(context, attrs) {
    enum class Size(private val code: Int) {
        SMALL(1),
        LARGE(2);

        companion object {
            /**
             * Null attrs or an unknown size code fall back to the default, and the TypedArray is
             * recycled even if reading throws.
             */
            fun fromAttributes(context: Context, attrs: AttributeSet?, default: Size): Size {
                if (attrs == null) {
                    return default
                }

                val typedArray: TypedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.GarviraPlayPauseImageButton, 0, 0)
                try {
                    val code = typedArray.getInteger(R.styleable.GarviraPlayPauseImageButton_size, default.code)
                    return values().firstOrNull { it.code == code } ?: default
                } finally {
                    typedArray.recycle()
                }
            }
        }
    }

    /**
     * Size is read once at construction, so the drawable resources below cannot change size
     * afterwards.
     */
    private val size: Size = Size.fromAttributes(context, attrs, Size.LARGE)
    @DrawableRes
    val pausePlayAnim = when (size) {
        Size.LARGE -> R.drawable.pause_play_large
        Size.SMALL -> R.drawable.pause_play_small
    }
    @DrawableRes
    val playPauseAnim = when (size) {
        Size.LARGE -> R.drawable.play_pause_large
        Size.SMALL -> R.drawable.play_pause_small
    }

    private val pausePlayCallback: Animatable2Compat.AnimationCallback =
        object :
            Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                // Creates a fresh drawable instead of reusing the finished one; nothing here
                // starts it.
                setImageDrawable(AnimatedVectorDrawableCompat.create(context, pausePlayAnim))
            }
        }

    private val playPauseCallback: Animatable2Compat.AnimationCallback =
        object :
            Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                setImageDrawable(AnimatedVectorDrawableCompat.create(context, playPauseAnim))
            }
        }

    fun animateToPausePlay() {
        val drawable = drawable
        if (drawable is Animatable2Compat) {
            if (drawable.isRunning) {
                // Both callbacks are removed before one is added, so repeated calls do not
                // register it twice and any pending switch to the other drawable is dropped.
                drawable.unregisterAnimationCallback(playPauseCallback)
                drawable.unregisterAnimationCallback(pausePlayCallback)
                drawable.registerAnimationCallback(pausePlayCallback)
            } else {
                setImageDrawable(AnimatedVectorDrawableCompat.create(context, pausePlayAnim))
            }
        } else {
            // A drawable that is not Animatable2Compat, or no drawable at all, is replaced
            // directly.
            setImageDrawable(AnimatedVectorDrawableCompat.create(context, pausePlayAnim))
        }
    }

    fun animateToPlayPause() {
        val drawable = drawable
        if (drawable is Animatable2Compat) {
            if (drawable.isRunning) {
                drawable.unregisterAnimationCallback(pausePlayCallback)
                drawable.unregisterAnimationCallback(playPauseCallback)
                drawable.registerAnimationCallback(playPauseCallback)
            } else {
                setImageDrawable(AnimatedVectorDrawableCompat.create(context, playPauseAnim))
            }
        } else {
            setImageDrawable(AnimatedVectorDrawableCompat.create(context, playPauseAnim))
        }
    }
}
