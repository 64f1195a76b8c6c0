/*
 * Restyles the button for the reader theme. A style code read once from XML picks one of four
 * looks. Each onThemeChanged call swaps in a light or dark text appearance, tints the background
 * for the circle look, and tints the compound drawables with the icon color. The theme is stored
 * so onAttachedToWindow can reapply it, and it starts as WHITE until a listener call arrives.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.garvira.android.extensions.tintDrawable
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.R
import com.garvira.android.R.style as ResourceStyles

class ThemableButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs),
    ThemeChangeListener {
    /**
     * Fixed at construction, and TEXTUAL when the XML gives no themableStyle or a value that
     * matches no entry.
     */
    private val textStyle = TextStyle.fromAttributes(context, attrs, TextStyle.TEXTUAL)

    /**
     * Non-null only for CIRCLE, so only circle buttons get their background tint replaced in
     * onThemeChanged.
     */
    private val circleTintId: Int? =
        when (textStyle) {
            TextStyle.CIRCLE -> R.color.themable_button_circle_background
            else -> null
        }

    /**
     * Holds the last theme applied, so a reattached view keeps the theme it was last given instead
     * of going back to WHITE.
     */
    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    private fun iconColorId(readerTheme: ReaderTheme): Int {
        return when (readerTheme.isLight) {
            true -> R.color.themable_button_icon_light
            else -> R.color.themable_button_icon_dark
        }
    }

    /**
     * Theme lightness matters only for the three text looks. CIRCLE falls to the else branch, so
     * CIRCLE on BLACK still yields circle_button.
     */
    private fun textAppearanceId(readerTheme: ReaderTheme): Int {
        return when (textStyle) {
            TextStyle.TEXTUAL -> when (readerTheme.isLight) {
                true -> ResourceStyles.textual_button_light
                else -> ResourceStyles.textual_button_dark
            }
            TextStyle.SMALLER_TEXT -> when (readerTheme.isLight) {
                true -> ResourceStyles.smaller_text_button_light
                else -> ResourceStyles.smaller_text_button_dark
            }
            TextStyle.LARGER_TEXT -> when (readerTheme.isLight) {
                true -> ResourceStyles.larger_text_button_light
                else -> ResourceStyles.larger_text_button_dark
            }
            else -> ResourceStyles.circle_button
        }
    }

    /**
     * The raw numbers are the themableStyle attribute values and are not contiguous, so lookup
     * goes by value, not by ordinal.
     */
    private enum class TextStyle(private val rawValue: Int) {
        TEXTUAL(1),
        SMALLER_TEXT(4),
        LARGER_TEXT(5),
        CIRCLE(6),

        ;

        companion object {
            // Reads the style from the view's XML attributes, falling back to the given default
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                default: TextStyle,
            ): TextStyle {
                return when (attrs) {
                    null -> default
                    else -> {
                        // obtainStyledAttributes hands out a TypedArray that must be recycled, and
                        // the finally block does that even if reading throws.
                        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ThemableButton, 0, 0)
                        try {
                            val rawValue = typedArray.getInteger(R.styleable.ThemableButton_themableStyle, default.rawValue)
                            // For example, a raw value of 5 gives LARGER_TEXT, while 2 matches no
                            // entry and falls back to the default.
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
        this.readerTheme = readerTheme
        // Setting a text appearance replaces the style's text attributes, so this runs first and
        // the tints below are applied on top of it.
        TextViewCompat.setTextAppearance(this, textAppearanceId(readerTheme))

        circleTintId?.let { id ->
            ContextCompat.getColorStateList(context, id)?.let {
                ViewCompat.setBackgroundTintList(this, it)
            }
        }

        // Relative drawables take precedence; absolute ones are only tinted when no relative one is set
        ContextCompat.getColorStateList(context, iconColorId(readerTheme))?.let { colorStateList ->
            when {
                // The relative order is start, top, end, bottom. Mapping keeps nulls in place, so
                // each tinted drawable goes back into the same slot.
                compoundDrawablesRelative.any { it != null } -> {
                    val drawables =
                        compoundDrawablesRelative.map {
                            when (it) {
                                null -> null
                                else -> it.tintDrawable(colorStateList)
                            }
                        }
                    setCompoundDrawablesRelative(
                        drawables[0],
                        drawables[1],
                        drawables[2],
                        drawables[3],
                    )
                }
                // Reached only when no relative drawable is set, and here the order is left, top,
                // right, bottom. With no drawables at all, neither branch runs and nothing is
                // tinted.
                compoundDrawables.any { it != null } -> {
                    val drawables =
                        compoundDrawables.map {
                            when (it) {
                                null -> null
                                else -> it.tintDrawable(colorStateList)
                            }
                        }
                    setCompoundDrawables(
                        drawables[0],
                        drawables[1],
                        drawables[2],
                        drawables[3],
                    )
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onThemeChanged(readerTheme)
    }
}
