package com.garvira.android.extensions

import android.graphics.drawable.Drawable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import kotlinx.coroutines.CoroutineScope
import com.garvira.android.R.string as StringResources

fun TextView.setEndDrawable(d: Drawable?) {
  // When no relative drawables are set, the absolute ones are kept instead, so left/right become
  // start/end.
  val drawables = if (compoundDrawablesRelative.all { drawable -> drawable == null }) {
    compoundDrawables
  } else {
    compoundDrawablesRelative
  }

  // This call replaces the absolute drawables with relative ones.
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
  // 0 means no resource. The old text is left as is when the view is hidden.
  if (res != 0) {
    setText(res)
    visibility = View.VISIBLE
  } else {
    visibility = View.GONE
  }
}

fun TextView.setTextOrGone(charSequence: CharSequence?) {
  // Whitespace-only text also hides the view.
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
  // Only null counts as missing, so an empty string still enables the view.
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

  // Returned so the caller can remove it later.
  return textWatcher
}
