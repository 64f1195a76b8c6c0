/*
 * Tints the switch's thumb and track to follow the reader theme's lightness, with two color sets
 * chosen by a style code read from XML. Unlike the other themable views, it keeps no theme and
 * does not override onAttachedToWindow. Its tints therefore change only when onThemeChanged is
 * called, and until then the style's own tints apply.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.R

class ThemableSwitch(context: Context, attrs: AttributeSet?) :
    SwitchCompat(context, attrs), ThemeChangeListener {
    /**
     * ON_OFF unless the XML gives themableStyle 2. Any other unknown value also falls back to
     * ON_OFF.
     */
    private val switchStyle = SwitchStyle.fromAttributes(context, attrs, SwitchStyle.ON_OFF)

    /**
     * There are four thumb colors, one per style and lightness pair. For example, SELECT on a
     * theme whose isLight is false gives switch_select_thumb_dark.
     */
    private fun thumbColorId(readerTheme: ReaderTheme): Int {
        return when (switchStyle) {
            SwitchStyle.ON_OFF -> when (readerTheme.isLight) {
                true -> R.color.switch_on_off_thumb_light
                else -> R.color.switch_on_off_thumb_dark
            }
            SwitchStyle.SELECT -> when (readerTheme.isLight) {
                true -> R.color.switch_select_thumb_light
                else -> R.color.switch_select_thumb_dark
            }
        }
    }

    private fun trackColorId(readerTheme: ReaderTheme): Int {
        return when (switchStyle) {
            SwitchStyle.ON_OFF -> when (readerTheme.isLight) {
                true -> R.color.switch_on_off_track_light
                else -> R.color.switch_on_off_track_dark
            }
            SwitchStyle.SELECT -> when (readerTheme.isLight) {
                true -> R.color.switch_select_track_light
                else -> R.color.switch_select_track_dark
            }
        }
    }

    private enum class SwitchStyle(private val rawValue: Int) {
        ON_OFF(1),
        SELECT(2),

        ;

        companion object {
            // Reads the style from the view's XML attributes, falling back to the given default
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                default: SwitchStyle,
            ): SwitchStyle {
                return when (attrs) {
                    null -> default
                    else -> {
                        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ThemableSwitch, 0, 0)
                        try {
                            // The finally block recycles the TypedArray whether or not the read
                            // succeeds.
                            val rawValue = typedArray.getInteger(R.styleable.ThemableSwitch_themableStyle, default.rawValue)
                            values().find { it.rawValue == rawValue } ?: default
                        } finally {
                            typedArray.recycle()
                        }
                    }
                }
            }
        }
    }

    override fun onThemeChanged(readerTheme: ReaderTheme) {
        // Thumb and track are tinted independently, so a null lookup for one leaves that part's
        // existing tint in place while the other still updates.
        ContextCompat.getColorStateList(context, thumbColorId(readerTheme))?.let { colorStateList ->
            thumbTintList = colorStateList
        }
        ContextCompat.getColorStateList(context, trackColorId(readerTheme))?.let { colorStateList ->
            trackTintList = colorStateList
        }
    }
}
