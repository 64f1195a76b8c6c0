/*
 * Shows a label over a tinted background whose color depends on whether the overlay is available
 * and on the reader theme. Changing available, changing the theme or attaching to a window
 * re-tints the background child's drawable. backgroundColorId picks the color, and the
 * not-available color takes precedence over any theme.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.tinted
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.R

class ProgressPeekOverlay(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    ThemeChangeListener {

    var available: Boolean = false
        set(value) {
            // Re-tints only on a real change, so setting the same value again does no work.
            if (field != value) {
                field = value

                onThemeChanged(readerTheme)
            }
        }
    private var readerTheme = ReaderTheme.WHITE

    /**
     * Reads as an empty string when the TextView holds no text.
     */
    var label: String
        get() = findViewById<TextView>(R.id.label).text?.toString() ?: ""
        set(value) = findViewById<TextView>(R.id.label).setText(value)

    init {
        inflate(context, R.layout.progress_peek, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        onThemeChanged(readerTheme)
    }

    /**
     * The order of cases matters: GRAY while unavailable yields notAvailable, and every theme
     * other than GRAY shares blackFont.
     */
    @get:ColorRes private val backgroundColorId get() = when {
        !available -> R.color.notAvailable
        readerTheme == ReaderTheme.GRAY -> R.color.gray_reader_icon
        else -> R.color.blackFont
    }

    override fun onThemeChanged(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme

        findViewById<View>(R.id.background).apply {
            // Only an existing background drawable is tinted and replaced; without one the view is
            // left as it is.
            background?.let { background = it.tinted(ContextCompat.getColor(context, backgroundColorId)) }
        }
    }
}
