/*
 * Ties an extended floating action button to a list's vertical scrolling. The distance scrolled in
 * one direction is summed, and once it reaches the threshold in dp the button shrinks when
 * scrolling down the list and extends when scrolling up.
 */
package com.garvira.android.extensions

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import kotlin.math.abs

fun ExtendedFloatingActionButton.attachShrinkOnScroll(
  recyclerView: RecyclerView,
  threshold: Float = 48F,
) {
  recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

    private var scrolledDistance = 0

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
      super.onScrollStateChanged(recyclerView, newState)

      if (newState == RecyclerView.SCROLL_STATE_IDLE) {
        // A stopped scroll makes the next gesture count from zero.
        scrolledDistance = 0
      }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
      super.onScrolled(recyclerView, dx, dy)

      /*
       * Reset the scrolled distance when the scroll direction changes.
       */
      if ((dy > 0 && scrolledDistance < 0) || (dy < 0 && scrolledDistance > 0)) {
        scrolledDistance = 0
      }

      scrolledDistance += dy

      // Once the threshold is passed, every further scroll event in that direction repeats the
      // call.
      if (abs(scrolledDistance) >= context.dpToPx(threshold)) {
        if (scrolledDistance > 0) {
          shrink()
        } else {
          extend()
        }
      }
    }
  })
}
