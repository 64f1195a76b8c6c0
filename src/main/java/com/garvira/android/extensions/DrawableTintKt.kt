package com.garvira.android.extensions

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/**
 * A copy of [drawable] tinted with [tintList], so each state of the view takes its own colour.
 */
fun tint(drawable: Drawable, tintList: ColorStateList): Drawable =
    DrawableCompat.wrap(drawable.mutate()).also { DrawableCompat.setTintList(it, tintList) }
