package com.garvira.android.extensions

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import android.view.inputmethod.InputMethodManager

fun View.setSelectableBackground() {
    isClickable = true
    with(TypedValue()) {
        // The trailing true resolves references, so resourceId names the drawable itself.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, this, true)
        setBackgroundResource(resourceId)
    }
}

fun View.animateAlpha(
        startAlpha: Float = 0f,
        endAlpha: Float = 1f,
        duration: Long = 220L,
        startDelay: Long = 0,
        interpolator: Interpolator = AccelerateInterpolator(2F)) {
    // The start alpha is applied right away, before any startDelay elapses.
    alpha = startAlpha
    animate()?.apply {
        cancel() // Cancel potential previous animation
        setDuration(duration)
        this.interpolator = interpolator
        alpha(endAlpha)
        this.startDelay = startDelay
        start()
    }
}

fun View.requestFocusAndShowKeyboard() {
    // The keyboard is shown only if focus was granted, on the view that actually holds focus,
    // which may be a descendant.
    if (requestFocus()) {
        findFocus()?.showKeyboard()
    }
}

fun View.showKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideKeyboard() {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(windowToken, 0)
}

fun View.clearFocusAndHideKeyboard() {
    clearFocus()
    hideKeyboard()
}
