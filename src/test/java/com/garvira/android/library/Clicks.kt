package com.garvira.android.library

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.android.R

/** Clicks the visible view under [root] showing [text], or its nearest clickable parent (or that row's action view). */
fun clickText(root: View, text: String) {
    fun find(view: View): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text?.toString()?.trim() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var view: View? = find(root) ?: throw AssertionError("No \"$text\" on the screen")
    // A navigation row takes its taps on its action view.
    while (view != null && !view.isClickable) view = view.findViewById<View>(R.id.actionView)?.takeIf { it.isClickable } ?: view.parent as? View
    view!!.performClick()
}
