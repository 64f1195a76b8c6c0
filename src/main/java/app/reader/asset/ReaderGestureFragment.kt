/*
 * Base for reader screens that turns touches on the root view into reader actions. Touches go to a
 * GestureDetectorCompat built in onAttach. Its listener forwards down, long-press and single-tap
 * events to open hooks. By default a tap or long press clears the selection when there is one and
 * otherwise toggles the chrome. The fragment also follows the reader theme in the store and
 * repaints the root view whenever it changes.
 */
package app.reader.asset

import android.content.Context
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.connect
import com.garvira.android.ui.base.StoreFragment

abstract class ReaderGestureFragment<Props>(@LayoutRes contentLayoutId: Int = 0) : StoreFragment<Props>(contentLayoutId) {

    /**
     * Null until onAttach supplies a context; until then handleTouch consumes nothing.
     */
    private var gestureDetector: GestureDetectorCompat? = null

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown makes the touch listener consume the initial down event, so
        // the rest of the gesture reaches the detector and taps and long presses can be
        // recognised.
        override fun onDown(event: MotionEvent): Boolean {
            return onDownEvent(event)
        }

        override fun onLongPress(e: MotionEvent) {
            onLongPressEvent(e)
        }

        override fun onSingleTapUp(event: MotionEvent): Boolean {
            return onSingleTapEvent(event)
        }
    }

    open fun onDownEvent(event: MotionEvent?): Boolean = true

    /**
     * A null event is ignored.
     */
    open fun onLongPressEvent(event: MotionEvent?) {
        toggleSelectionOrChrome(event?.x ?: return, event.y)
    }

    /**
     * Reports the tap as handled even when the event is null.
     */
    open fun onSingleTapEvent(event: MotionEvent?): Boolean {
        toggleSelectionOrChrome(event?.x ?: return true, event.y)
        return true
    }

    /**
     * The default ignores the coordinates; they are there for overrides. Example: a tap while text
     * is selected deselects all, and the next tap toggles the chrome.
     */
    protected open fun toggleSelectionOrChrome(x: Float, y: Float) {
        val state = store.state

        store.dispatch(
            if (state.reader.selection != null) {
                ReaderActions.DeselectAll()
            } else ReaderActions.ToggleChrome()
        )
    }

    private fun handleTouch(view: View, event: MotionEvent): Boolean {
        return gestureDetector?.onTouchEvent(event) ?: false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        gestureDetector = GestureDetectorCompat(context, gestureListener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The selector narrows updates to the theme. The callback sets the background from the
        // theme's colour resource and then applies the theme to the root view, and does nothing
        // while there is no view.
        store.connect(
            this,
            { state ->
                state.reader.settings.theme
            },
            { theme, _ ->
                view?.let { view ->
                    view.setBackgroundColor(ContextCompat.getColor(view.context, theme.backgroundColor))
                    theme.applyTo(view)
                }
            }
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Installed on the root view only, so touches that child views consume never reach the
        // detector.
        view.setOnTouchListener(this::handleTouch)
    }

    override val backgroundColorRes: Int = 0
}
