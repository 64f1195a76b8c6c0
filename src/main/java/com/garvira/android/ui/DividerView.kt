/*
 * Keeps a view's background in step with the reader theme: each theme change stores the theme and
 * sets its background colour, and attaching to a window applies the stored theme again, starting
 * from WHITE.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener

class DividerView(context: Context, attrs: AttributeSet?) : View(context, attrs), ThemeChangeListener {
    private var theme = ReaderTheme.WHITE

    override fun onThemeChanged(readerTheme: ReaderTheme) {
        this.theme = readerTheme
        setBackgroundColor(ContextCompat.getColor(getContext(), readerTheme.backgroundColor))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onThemeChanged(theme)
    }
}
