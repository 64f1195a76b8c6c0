package com.garvira.android.models

import com.google.gson.annotations.SerializedName as c

data class UserHighlight(@c("user") val userId: String, @c("color") val colorName: String) {
    /**
     * A getter with no backing field, so fromColorName runs again on every read of color.
     */
    val color
        get() = Highlight.Color.fromColorName(colorName)
}
