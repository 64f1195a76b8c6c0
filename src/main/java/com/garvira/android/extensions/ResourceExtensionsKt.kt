/*
 * Resource helpers: a dimension converted from pixels to dp by dividing by screen density, and the
 * primary locale, read from the single-locale field before API 24.
 */
package com.garvira.android.extensions

import android.content.res.Resources
import android.os.Build

import androidx.annotation.DimenRes

import java.util.Locale

fun Resources.getDimensionDp(@DimenRes dimenResId: Int): Float {
    return getDimension(dimenResId) / displayMetrics.density
}

val Resources.primaryLocale: Locale
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            configuration.locale
        }
    }
