/*
 * Pairs a user id with a color name, both read from JSON.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class UserHighlight(@SerializedName("user") val userId: String, @SerializedName("color") val colorName: String) {
    /**
     * The color name is resolved again through Highlight.Color on every read.
     */
    val color
        get() = Highlight.Color.fromColorName(colorName)
}
