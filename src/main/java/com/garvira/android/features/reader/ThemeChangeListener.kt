/*
 * Implemented by views that restyle themselves when ReaderTheme.applyTo walks their hierarchy.
 */
package com.garvira.android.features.reader

interface ThemeChangeListener {
    fun onThemeChanged(theme: ReaderTheme)
}
