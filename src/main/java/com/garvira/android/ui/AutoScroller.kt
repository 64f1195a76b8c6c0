package com.garvira.android.ui

import android.os.Handler
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import java.util.Timer
import java.util.TimerTask

/**
 * Provides auto-scrolling for a given ViewPager.
 */
class AutoScroller(
    private val viewPager: ViewPager,
    private val periodMs: Long
) {
    /**
     * Any user drag stops auto-scrolling for good; only a new start() call resumes it.
     */
    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // user is touching the pager -> cancel timer until start() is called again.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                cancelTimer()
            }
        }
    }

    private var autoScrollTimer: Timer? = null

    private fun scrollToNextPage() {
        val currentPage = viewPager.currentItem
        var nextPage = currentPage + 1
        // Wraps to the first page after the last; with no adapter the count is 0 and the target is
        // 0.
        if (nextPage >= (viewPager.adapter?.count ?: 0)) {
            nextPage = 0
        }
        viewPager.setCurrentItem(nextPage, true /* smooth scroll */)
    }

    private fun cancelTimer() {
        autoScrollTimer?.cancel()
        autoScrollTimer = null
    }

    fun start() {
        // begin listening for the dragging event and stop auto-advancing when the user is moving the pager.
        viewPager.addOnPageChangeListener(pageChangeListener)

        // start auto-advancing
        val delay = periodMs
        val period = periodMs
        // Non-daemon timer; run() fires on the timer thread, so each tick posts the page change to
        // the main looper because ViewPager must be touched on the UI thread.
        val timer = Timer(false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post { scrollToNextPage() }
            }
        }, delay, period)

        // A second start() without stop() replaces the reference and leaves the earlier timer
        // running.
        autoScrollTimer = timer
    }

    fun stop() {
        // stop auto-advancing
        cancelTimer()

        // stop listening for the dragging event
        viewPager.removeOnPageChangeListener(pageChangeListener)
    }
}
