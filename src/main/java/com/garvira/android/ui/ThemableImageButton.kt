/*
 * Tints the image button's current drawable to match the reader theme. A style code read from XML
 * picks toolbar or navigation coloring. Toolbar icons get a separate color per reader theme, while
 * navigation icons use one color resource for every theme. onThemeChanged stores the theme and
 * tints the drawable, and onAttachedToWindow reapplies the stored theme, which is WHITE until a
 * call arrives.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.tintDrawable
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.R

class ThemableImageButton(
    context: Context,
    attrs: AttributeSet?,
) : AppCompatImageButton(context, attrs),
    ThemeChangeListener {
    /**
     * TOOLBAR unless the XML gives themableStyle 2.
     */
    private val buttonStyle = ButtonStyle.fromAttributes(context, attrs, ButtonStyle.TOOLBAR)

    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    private fun iconColorId(readerTheme: ReaderTheme): Int {
        return when (buttonStyle) {
            // The four themes are matched with no else branch, so a new ReaderTheme constant will
            // not compile until a branch is added here.
            ButtonStyle.TOOLBAR -> when (readerTheme) {
                ReaderTheme.WHITE -> R.color.toolbar_icon_white
                ReaderTheme.SEPIA -> R.color.toolbar_icon_sepia
                ReaderTheme.GRAY -> R.color.toolbar_icon_gray
                ReaderTheme.BLACK -> R.color.toolbar_icon_black
            }
            ButtonStyle.NAVIGATION -> R.color.navigation_icon
        }
    }

    private enum class ButtonStyle(private val rawValue: Int) {
        TOOLBAR(1),
        NAVIGATION(2),

        ;

        companion object {
            // Reads the style from the view's XML attributes, falling back to the given default
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                default: ButtonStyle,
            ): ButtonStyle {
                return when (attrs) {
                    null -> default
                    else -> {
                        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ThemableImageButton, 0, 0)
                        try {
                            // When the attribute is absent, getInteger returns the default's raw
                            // value, so the default comes back through the same lookup as a valid
                            // value.
                            val rawValue = typedArray.getInteger(R.styleable.ThemableImageButton_themableStyle, default.rawValue)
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
        ContextCompat.getColorStateList(context, iconColorId(readerTheme))?.let { colorStateList ->
            setImageDrawable(drawable?.tintDrawable(colorStateList))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onThemeChanged(readerTheme)
    }
}
