package com.garvira.android.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

import androidx.annotation.DrawableRes

import java.lang.ref.WeakReference

class CachedImageSpan(context: Context, @DrawableRes drawableResId: Int) :
        ImageSpan(context, drawableResId) {
    private var cachedDrawableRef: WeakReference<Drawable>? = null

    private fun getCachedDrawable(): Drawable {
        // ImageSpan's drawable getter may build a new drawable on each call. This weak cache
        // reuses one until it is collected.
        return cachedDrawableRef?.get() ?: drawable.also { cachedDrawableRef = WeakReference(it) }
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int,
                      y: Int, bottom: Int, paint: Paint) {
        val d = getCachedDrawable()
        canvas.save()
        // Offset is the line top plus half the line height minus half the drawable height, e.g. a
        // 60px line and 40px drawable give 10 below the line top.
        canvas.translate(x, (top + (bottom - top) / 2 - d.bounds.height() / 2).toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}

typealias PublisherCoinSpan = CachedImageSpan
