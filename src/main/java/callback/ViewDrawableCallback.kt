/*
 * Connects a drawable to the view that draws it: an invalidation redraws the whole view, and frame
 * runnables are posted to and removed from the view.
 */
package callback

import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View

/**
 * Lets an animated drawable drawn inside a view (a readmoji GIF in a text span) redraw that view
 * and schedule its next frames on the view's message queue.
 */
class ViewDrawableCallback(private val view: View) : Drawable.Callback {
    override fun invalidateDrawable(who: Drawable) {
        view.invalidate()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        // The drawable gives an absolute uptimeMillis time, while postDelayed wants a delay. For
        // example, a frame due at 10500 ms when uptime is 10480 ms is posted 20 ms later.
        view.postDelayed(what, `when` - SystemClock.uptimeMillis())
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        view.removeCallbacks(what)
    }
}
