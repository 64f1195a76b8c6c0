/*
 * Finds a text view by its trimmed text through a depth-first walk of visible views, then clicks
 * it. When the text view takes no clicks, the click goes to a clickable action view or ancestor
 * instead.
 */
package com.garvira.android.library

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.android.R

/** The visible text view under [root] showing [text] (spaces around it aside), or null. */
fun findText(root: View, text: String): View? = when {
    // A view that is not visible ends the search for its whole subtree.
    root.visibility != View.VISIBLE -> null
    root is TextView && root.text?.toString()?.trim() == text -> root
    // Children are searched in order and the first match wins, so an earlier view with the same
    // text hides later ones.
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
    else -> null
}

/** Clicks the visible view under [root] showing [text], or its nearest clickable parent (or that row's action view). */
fun clickText(root: View, text: String) {
    var view: View? = findText(root, text) ?: throw AssertionError("No \"$text\" on the screen")
    // A navigation row takes its taps on its action view.
    while (view != null && !view.isClickable) view = view.findViewById<View>(R.id.actionView)?.takeIf { it.isClickable } ?: view.parent as? View
    view!!.performClick()
}
