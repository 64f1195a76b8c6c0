package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * A [FrameLayout] that notifies interested listeners of touches before they are processed by
 * children.
 */
class SpyFrameLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /** A set of listeners [onInterceptTouch] will be invoked on. */
    private val listeners: MutableSet<TouchListener> = mutableSetOf()

    /**
     * Adds the given [listener] to be notified of touch events that occur within this layout.
     */
    fun addListener(listener: TouchListener) {
        // Backed by a set, so adding the same listener again has no effect and it is called once
        // per event.
        listeners += listener
    }

    /**
     * Intercepts `MotionEvent`s in [ev].
     *
     * This will invoke [TouchListener.onInterceptTouch] on all [listeners] and then invoke `super`.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Listeners take a non-null event, so a null one is still passed to super but never to
        // them.
        if (ev != null) {
            listeners.forEach { it.onInterceptTouch(ev) }
        }
        // The listeners never change whether the event is intercepted; the result comes only from
        // FrameLayout.
        return super.onInterceptTouchEvent(ev)
    }

    /** A listener for touches that will be received by [SpyFrameLayout]. */
    fun interface TouchListener {
        /**
         * Called before touch events are passed to children, see: [onInterceptTouchEvent].
         */
        fun onInterceptTouch(event: MotionEvent)
    }
}
