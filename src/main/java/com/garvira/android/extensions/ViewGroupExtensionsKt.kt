/*
 * Maps a descendant's bounds into this group's coordinates, and visits every descendant
 * depth-first, parents before children, using a stack instead of recursion.
 */
package com.garvira.android.extensions

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/**
 * Creates a [Rect] filled with the descendant bounds in its coordinates.
 */
fun ViewGroup.getDescendantRect(descendant: View): Rect {
    val rect = Rect(0, 0, descendant.width, descendant.height)
    offsetDescendantRectToMyCoords(descendant, rect)
    return rect
}

fun ViewGroup.forEachDescendant(action: (View) -> Unit) {
    val toProcess = mutableListOf<View>(this)
    while (toProcess.isNotEmpty()) {
        val view = toProcess.removeAt(toProcess.size - 1)
        if (view != this) action(view)
        if (view is ViewGroup) {
            // Children are pushed in reverse so the stack pops them in index order; the root
            // itself is never passed to action.
            for (i in (0..view.childCount - 1).reversed()) {
                toProcess.add(view.getChildAt(i))
            }
        }
    }
}
