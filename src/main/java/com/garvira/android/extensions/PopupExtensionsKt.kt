/*
 * Makes popups dismiss on outside touches, and shows a popup centered above an anchor, clamped
 * inside the visible window frame less an 8dp margin.
 */
package com.garvira.android.extensions

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

fun PopupWindow.configureDismissible() {
    isFocusable = true
    setTouchInterceptor { _, event -> onTouchDismiss(event) }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        // Older platforms need a background for outside-touch handling, so an empty ColorDrawable
        // is supplied.
        setBackgroundDrawable(ColorDrawable())
    }
}

private fun PopupWindow.onTouchDismiss(event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_OUTSIDE) {
        dismiss()
    }

    // Returning false leaves every event, including the outside touch, to the popup's normal
    // handling.
    return false
}

fun PopupWindow.showAnchored(anchor: View,
                             width: Int,
                             height: Int) {
    val anchorRootWindow = Rect()
    anchor.getWindowVisibleDisplayFrame(anchorRootWindow)
    val margin = anchor.context.dpToPx(8f).roundToInt()
    anchorRootWindow.inset(margin, margin)
    val anchorViewLocation = intArrayOf(0, 0)
    anchor.getLocationInWindow(anchorViewLocation)
    val anchorViewBounds = Rect(
            anchorViewLocation[0],
            anchorViewLocation[1],
            anchorViewLocation[0] + anchor.width,
            anchorViewLocation[1] + anchor.height)
    val candidateX = anchorViewBounds.centerX() - width / 2
    // For example, a 300px popup over an anchor centered at x=100, in a frame of 20..700, gives a
    // candidate of -50, which is clamped to 20. max runs last, so the left edge wins when the
    // popup is wider than the frame.
    val x = max(anchorRootWindow.left, min(candidateX, anchorRootWindow.right - width))
    val candidateY = anchorViewBounds.top - height
    val y = max(anchorRootWindow.top, min(candidateY, anchorRootWindow.bottom - height))
    showAtLocation(anchor, Gravity.NO_GRAVITY, x, y)
}
