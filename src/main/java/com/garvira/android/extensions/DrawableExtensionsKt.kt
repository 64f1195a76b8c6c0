/*
 * Tints drawables and the action bar's up indicator with a color or a color-state-list resource.
 * Both tint helpers unwrap before wrapping, so repeated calls do not nest wrappers, and they
 * mutate so the tint does not spread to other drawables that share the same state.
 */
package com.garvira.android.extensions

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

fun ActionBar.applyTintedHomeIndicator(@DrawableRes indicator: Int, @ColorRes tint: Int) {
    // When either id is unset, the indicator id is passed through untinted; an id of 0 makes the
    // action bar use its theme default.
    if (indicator == Resources.ID_NULL || tint == Resources.ID_NULL) {
        setHomeAsUpIndicator(indicator)
        return
    }

    val tintColor = ContextCompat.getColor(themedContext, tint)
    // If the drawable cannot be loaded, null is passed on and the action bar falls back to its
    // default indicator.
    val drawable = AppCompatResources.getDrawable(themedContext, indicator)
        .let {
            it?.tint(tintColor)
        }
    setHomeAsUpIndicator(drawable)
}

fun Drawable.tint(@ColorInt tintColor: Int): Drawable {
    val tintedDrawable = DrawableCompat.wrap(DrawableCompat.unwrap(this))
    tintedDrawable.mutate()
    DrawableCompat.setTint(tintedDrawable, tintColor)
    return tintedDrawable
}

fun Drawable.tintWithResource(context: Context, @ColorRes tintResId: Int): Drawable {
    val colorStateList = ContextCompat.getColorStateList(context, tintResId)
    return applyTintList(colorStateList)
}

fun Drawable.applyTintList(tintList: ColorStateList?): Drawable {
    val tintedDrawable = DrawableCompat.wrap(DrawableCompat.unwrap(this))
    tintedDrawable.mutate()
    DrawableCompat.setTintList(tintedDrawable, tintList)
    return tintedDrawable
}
