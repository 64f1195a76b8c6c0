/*
 * Models a highlight read from JSON under renamed fields, and maps its stored color name onto four
 * fixed colors, each tied to a string resource.
 */
package com.garvira.android.models

import com.garvira.android.R.string as StringResources
import com.google.gson.annotations.SerializedName
import java.util.Locale

data class Highlight(
        @SerializedName("quote") val quoteId: String? = null,
        @SerializedName("color") val colorName: String? = null,
        val reactions: List<String>? = null,
        @SerializedName("annotations") val annotationsIds: List<String>? = null,
        @SerializedName("course") val courseId: String? = null,
        @SerializedName("school") val schoolId: String? = null,
        val bookmarked: Boolean? = null
) {

    enum class Color(val colorNameResId: Int) {
        YELLOW(StringResources.colorYellow),
        BLUE(StringResources.colorBlue),
        RED(StringResources.colorRed),
        GREEN(StringResources.colorGreen);

        val colorName
            get() = name.toLowerCase(Locale.ROOT)

        companion object {
            // Matching ignores case, so "blue" gives BLUE; an unknown name such as "purple" falls
            // back to YELLOW, so this never returns null.
            fun fromColorName(colorName: String) = Color.values().firstOrNull { it.name.equals(colorName, ignoreCase = true) }
                    ?: YELLOW
        }

    }

    /**
     * Null only when no color name was stored, since any stored name resolves through the
     * fallback.
     */
    val color: Color? get() = colorName?.let { Color.fromColorName(it) }

}
