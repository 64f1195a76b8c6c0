/*
 * View that calls its listener once, on its first onDraw; later draws get no call, and neither
 * does a listener that is set after that first draw.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

class SpyView(context: Context, attrs: AttributeSet)
    : View(context, attrs) {

    interface OnFirstDrawListener {
        fun onFirstDraw(view: SpyView)
    }

    var listener: OnFirstDrawListener? = null

    private var needsNotify = true

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (needsNotify) {
            needsNotify = false
            listener?.onFirstDraw(this)
        }
    }
}
