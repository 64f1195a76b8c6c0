/*
 * Hides the soft keyboard using the focused view's window token, which is read before focus is
 * cleared; with no focused view, nothing is hidden.
 */
package com.garvira.android.extensions

import android.content.Context
import android.view.Window
import android.view.inputmethod.InputMethodManager

fun Window.hideKeyboard() {
    val token = currentFocus?.windowToken
    currentFocus?.clearFocus()
    token?.let {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(it, 0);
    };
}
