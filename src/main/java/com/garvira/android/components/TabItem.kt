package com.garvira.android.components

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/**
 * One tab of a [TabCell]: its label, an optional icon tinted with an optional colour, and the value
 * handed to the list's callback when the tab is chosen.
 */
data class TabItem<T>(
    val label: CharSequence,
    @ColorRes val colorResId: Int = 0,
    @DrawableRes val iconResId: Int = 0,
    val target: T
)
