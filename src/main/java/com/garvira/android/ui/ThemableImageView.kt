/*
 * Tints the image view's drawable with a light or dark color, picked by the reader theme's
 * lightness. There is one style, SELECTABLE, read from XML with itself as the fallback, so every
 * instance uses the selectable_image colors. onThemeChanged stores the theme and tints the
 * drawable, and onAttachedToWindow reapplies the stored theme, which is WHITE until a call
 * arrives.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.tintDrawable
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.R

class ThemableImageView(
    context: Context,
    attrs: AttributeSet?,
) : ImageView(context, attrs),
    ThemeChangeListener {
    private val viewStyle = ViewStyle.fromAttributes(context, attrs, ViewStyle.SELECTABLE)

    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    private fun iconColorId(readerTheme: ReaderTheme): Int {
        return when (viewStyle) {
            // Only isLight is read, so any two themes with the same isLight value get the same
            // color.
            ViewStyle.SELECTABLE -> when (readerTheme.isLight) {
                true -> R.color.selectable_image_light
                else -> R.color.selectable_image_dark
            }
        }
    }

    private enum class ViewStyle(private val rawValue: Int) {
        SELECTABLE(1),

        ;

        companion object {
            // Reads the style from the view's XML attributes, falling back to the given default
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                default: ViewStyle,
            ): ViewStyle {
                return when (attrs) {
                    null -> default
                    else -> {
                        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ThemableImageView, 0, 0)
                        try {
                            // With a single entry, any value other than 1 still resolves to
                            // SELECTABLE through the default.
                            val rawValue = typedArray.getInteger(R.styleable.ThemableImageView_themableStyle, default.rawValue)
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
        // Nothing changes if the color resource resolves to null. With no image set, null is
        // handed back to setImageDrawable.
        ContextCompat.getColorStateList(context, iconColorId(readerTheme))?.let { colorStateList ->
            setImageDrawable(drawable?.tintDrawable(colorStateList))
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onThemeChanged(readerTheme)
    }
}
