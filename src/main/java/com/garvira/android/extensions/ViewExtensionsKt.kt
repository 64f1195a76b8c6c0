/*
 * Extension helpers for text views and views: replacing one compound drawable while keeping the
 * others, and showing or hiding text depending on whether it is present. They also attach a
 * debounced watcher, apply a ripple background, fade alpha, and move focus together with the soft
 * keyboard.
 */
package com.garvira.android.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Interpolator
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.StringRes
import kotlinx.coroutines.CoroutineScope
import com.garvira.android.R.string as StringResources

fun TextView.setEndDrawable(d: Drawable?) {
  // When no relative drawables are set, the absolute ones are read instead, so drawables set with
  // the absolute setter survive the call that replaces the end drawable.
  val drawables = if (compoundDrawablesRelative.all { drawable -> drawable == null }) {
    compoundDrawables
  } else {
    compoundDrawablesRelative
  }

  setCompoundDrawablesRelativeWithIntrinsicBounds(
    /* start = */ drawables[0],
    /* top = */ drawables[1],
    /* end = */ d,
    /* bottom = */ drawables[3]
  )
}

fun TextView.setStartDrawable(d: Drawable?) {
  val drawables = if (compoundDrawablesRelative.all { drawable -> drawable == null }) {
    compoundDrawables
  } else {
    compoundDrawablesRelative
  }

  setCompoundDrawablesRelativeWithIntrinsicBounds(
    /* start = */ d,
    /* top = */ drawables[1],
    /* end = */ drawables[2],
    /* bottom = */ drawables[3]
  )
}

fun TextView.setTextResOrGone(@StringRes res: Int) {
  // Zero means no resource; the view is then hidden and keeps its old text.
  if (res != 0) {
    setText(res)
    visibility = View.VISIBLE
  } else {
    visibility = View.GONE
  }
}

fun TextView.setTextOrGone(charSequence: CharSequence?) {
  // Whitespace-only text also hides the view, and hiding leaves the old text in place.
  if (charSequence.isNullOrBlank()) {
    visibility = View.GONE
  } else {
    text = charSequence
    visibility = View.VISIBLE
  }
}

/**
 * Sets the [charSequence] to the view if not null, enables the view, else, sets the [fallbackText] to the view and
 * disables it.
 */
fun TextView.setTextOrDisable(
  charSequence: CharSequence?,
  fallbackText: CharSequence? = resources.getString(StringResources.notAvailable),
) {
  // Only null falls back; an empty string is still shown, with the view enabled.
  if (charSequence != null) {
    text = charSequence
    this.isEnabled = true
  } else {
    text = fallbackText
    this.isEnabled = false
  }
}

fun TextView.addDebouncedTextWatcher(
  coroutineScope: CoroutineScope,
  delayMillis: Long = 300L,
  onChanged: (s: CharSequence) -> Unit,
): TextWatcher {
  val textWatcher = DebouncingTextWatcher(coroutineScope, delayMillis, onChanged)
  addTextChangedListener(textWatcher)

  // The watcher is returned so the caller can remove it later with removeTextChangedListener.
  return textWatcher
}

fun View.setSelectableBackground() {
    isClickable = true
    with(TypedValue()) {
        // Resolving references makes resourceId point to the theme's drawable, which can then be
        // used as a background resource.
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
    // Alpha is set before the delay, so the view stays at startAlpha until the animation begins.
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
    if (requestFocus()) {
        // findFocus returns the view that actually took focus, which can be a child when this view
        // is a ViewGroup.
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
