package com.garvira.android.features.reader

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.R

enum class FontFamily {
    CLASSIC,
    ROBOTO,
    TIMES,
    OPEN_DYSLEXIC;

    /** CSS @font-face declarations to include in the stylesheet. */
    fun getFontFaces(): Collection<String>? = when (this) {
        // There is one declaration per weight and style pair, so bold and italic text each load
        // their own file. Each string is only the body of a rule, without the @font-face keyword
        // or braces.
        CLASSIC -> listOf(
                """font-family: "Georgia"; src: url("file:///android_res/font/georgia_regular.ttf"); font-weight: normal; font-style: normal;""",
                """font-family: "Georgia"; src: url("file:///android_res/font/georgia_italic.ttf"); font-weight: normal; font-style: italic;""",
                """font-family: "Georgia"; src: url("file:///android_res/font/georgia_bold.ttf"); font-weight: bold; font-style: normal;""",
                """font-family: "Georgia"; src: url("file:///android_res/font/georgia_bolditalic.ttf"); font-weight: bold; font-style: italic;""")
        OPEN_DYSLEXIC -> listOf(
                """font-family: "OpenDyslexic"; src: url("file:///android_res/font/opendyslexic_regular.otf"); font-weight: normal; font-style: normal;""",
                """font-family: "OpenDyslexic"; src: url("file:///android_res/font/opendyslexic_italic.otf"); font-weight: normal; font-style: italic;""",
                """font-family: "OpenDyslexic"; src: url("file:///android_res/font/opendyslexic_bold.otf"); font-weight: bold; font-style: normal;""",
                """font-family: "OpenDyslexic"; src: url("file:///android_res/font/opendyslexic_bolditalic.otf"); font-weight: bold; font-style: italic;""")
        else -> null
    }

    /**
     * The first name must match the family declared in getFontFaces ("Georgia", "OpenDyslexic")
     * for the bundled files to be used. Later names act as fallbacks when those are missing.
     */
    fun getCssFontFamily(): String = when (this) {
        CLASSIC -> """Georgia, Times, "Times New Roman", serif"""
        ROBOTO -> """sans-serif"""
        TIMES -> """"Times New Roman", serif"""
        OPEN_DYSLEXIC -> """OpenDyslexic, sans-serif"""
    }

    fun getDisplayName(context: Context): String {
        val stringId = when (this) {
            CLASSIC -> R.string.fontClassic
            ROBOTO -> R.string.fontRoboto
            TIMES -> R.string.fontTimes
            OPEN_DYSLEXIC -> R.string.fontOpenDyslexic
        }
        return context.resources.getString(stringId)
    }

    fun getTypeface(context: Context): Typeface = when (this) {
        // When the bundled font cannot be loaded, getFont returns null and the matching generic
        // system typeface is used instead.
        CLASSIC -> ResourcesCompat.getFont(context, R.font.georgia_regular) ?: Typeface.SERIF
        ROBOTO -> Typeface.SANS_SERIF
        TIMES -> Typeface.SERIF
        OPEN_DYSLEXIC -> ResourcesCompat.getFont(context, R.font.opendyslexic_regular) ?: Typeface.SANS_SERIF
    }
}
