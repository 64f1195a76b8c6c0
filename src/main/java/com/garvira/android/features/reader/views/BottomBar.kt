/*
 * Provides the reader's bottom bar: a seek bar, a progress text label and a settings button,
 * inflated from a layout, with progress exposed as a fraction of the seek bar's max. Touches on
 * the seek bar go through an inner change listener that turns them into scrub and seek callbacks
 * on the public listener, using a coroutine timer to hold back scrubs for the first 100 ms of a
 * touch. Each time the view is attached to a window it sets that listener and reapplies the stored
 * theme.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.ui.ThemableImageButton
import com.garvira.android.ui.ThemableSeekBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.garvira.android.R
import kotlin.math.roundToInt

class BottomBar(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ThemeChangeListener {

    /**
     * Scrub is reported while a held touch moves the bar; seek is reported when a change is final.
     * Both receive progressValue as it is at that moment.
     */
    interface Listener {
        fun onProgressScrub(progress: Double)
        fun onProgressSeek(progress: Double)
    }

    var listener: Listener? = null
    private var readerTheme = ReaderTheme.WHITE

    var progressText: String
        get() = findViewById<TextView>(R.id.progressText).text.toString()
        set(value) = findViewById<TextView>(R.id.progressText).setText(value)
    /**
     * Setting 0.4567 with a max of 1000 stores round(456.7) = 457, so reading it back gives 0.457,
     * not the exact value set.
     */
    var progressValue: Double
        get() = findViewById<ThemableSeekBar>(R.id.progressBar).progress / findViewById<ThemableSeekBar>(R.id.progressBar).max.toDouble()
        set(value) { findViewById<ThemableSeekBar>(R.id.progressBar).progress =  (value * findViewById<ThemableSeekBar>(R.id.progressBar).max).roundToInt() }

    // User changes are reported as seeks. While a touch is held, nothing is reported until
    // 100 ms have passed; from then on changes are reported as scrubs, and releasing reports a seek.
    private inner class ProgressSeekListener : SeekBar.OnSeekBarChangeListener {
        private var tracking = false
        /**
         * Set by the delayed job once 100 ms of a touch have passed; while it is true,
         * onProgressChanged reports scrubs.
         */
        private var pendingSeek = false
        private var job: Job? = null

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (!fromUser) { return }
            if (pendingSeek) {
                listener?.onProgressScrub(progressValue)
            } else if (!tracking) {
                listener?.onProgressSeek(progressValue)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            if (tracking) { return }
            // Cancelling any earlier timer means only one delayed job runs per touch.
            job?.cancel()
            job = GlobalScope.launch(Dispatchers.Main) {
                delay(100)
                pendingSeek = true
                // Reports the position already reached, since changes made before the timer fired
                // were not reported.
                if (tracking) {
                    listener?.onProgressScrub(progressValue)
                }
            }
            tracking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (!tracking) { return }
            tracking = false
            // Stops a timer that has not fired yet, so it cannot set pendingSeek after the touch
            // has ended.
            job?.cancel()
            job = null
            pendingSeek = false
            listener?.onProgressSeek(progressValue)
        }
    }

    private val progressListener = ProgressSeekListener()

    init {
        inflate(context, R.layout.bottom_bar, this)
    }

    /**
     * The change listener is set here rather than in init, and the saved theme is reapplied so
     * that a theme given before attachment takes effect.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        findViewById<ThemableSeekBar>(R.id.progressBar).setOnSeekBarChangeListener(progressListener)

        onThemeChanged(readerTheme)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Block touch events that hit this view (but not the controls).
        return true
    }

    /**
     * Disabling a ViewGroup does not disable its children, so the seek bar and settings button are
     * switched explicitly.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        findViewById<ThemableSeekBar>(R.id.progressBar).isEnabled = enabled
        findViewById<ThemableImageButton>(R.id.settingsBtn).isEnabled = enabled
    }

    override fun onThemeChanged(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme

        // The bar is filled with the theme's background color.
        setBackgroundColor(ContextCompat.getColor(context, readerTheme.backgroundColor))
    }

}
