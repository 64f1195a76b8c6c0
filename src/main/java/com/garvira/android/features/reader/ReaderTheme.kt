/*
 * Maps each reader theme to Android color resource ids for background, text, panels, accents,
 * dividers, icons, selection and highlights, and tells whether a theme is light. applyTo pushes
 * the theme down a view tree by calling ThemeChangeListener on each matching view. Callers pick a
 * theme, then apply it to a root view.
 */
package com.garvira.android.features.reader

import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import com.garvira.android.models.Highlight
import java.util.Stack
import com.garvira.android.R.color as Colors

enum class ReaderTheme {
    WHITE, SEPIA, GRAY, BLACK;

    /// Walks the view hierarchy and notifies all views implementing
    /// [ThemeChangeListener] to update their theme accordingly.
    fun applyTo(rootView: View) {
        // A stack makes the walk depth-first, with each group's children visited last to first.
        // The root itself is notified too if it implements the listener.
        val queue = Stack<View>().apply {
            push(rootView)
        }
        while (!queue.isEmpty()) {
            val view = queue.pop()
            if (view is ThemeChangeListener) {
                view.onThemeChanged(theme = this)
            }
            // Only ViewGroups have children, so a leaf view ends its branch here.
            if (view is ViewGroup) {
                (0 until view.childCount).forEach { index ->
                    queue.push(view.getChildAt(index))
                }
            }
        }
    }

    @get:ColorRes
    val backgroundColor: Int get() {
        return when (this) {
            WHITE -> Colors.white_background
            SEPIA -> Colors.sepia_background
            // GRAY and BLACK share one background. They differ only in text, accent and selection
            // colors.
            GRAY -> Colors.dark_background
            BLACK -> Colors.dark_background
        }
    }

    @get:ColorRes
    val textColor: Int get() {
        return when (this) {
            WHITE -> Colors.white_text
            SEPIA -> Colors.sepia_text
            GRAY -> Colors.gray_text
            BLACK -> Colors.black_text
        }
    }

    @get:ColorRes
    val panelColor: Int get() {
        return when (this) {
            WHITE -> Colors.white_panel
            // SEPIA reuses its background color for panels, while WHITE has its own panel color.
            SEPIA -> Colors.sepia_background
            GRAY -> Colors.dark_background
            BLACK -> Colors.dark_background
        }
    }

    @get:ColorRes
    val accentColor: Int get() {
        return when (this) {
            WHITE -> Colors.white_accent
            SEPIA -> Colors.sepia_accent
            GRAY -> Colors.gray_accent
            BLACK -> Colors.black_accent
        }
    }

    @get:ColorRes
    val dividerColor: Int get() {
        return when (this) {
            WHITE -> Colors.white_divider
            SEPIA -> Colors.sepia_divider
            // The dark themes use the background color as divider color, so dividers match the
            // background.
            GRAY -> Colors.dark_background
            BLACK -> Colors.dark_background
        }
    }

    @ColorRes
    fun getIconColor(): Int {
        return when (this) {
            WHITE -> Colors.white_icon
            SEPIA -> Colors.sepia_icon
            GRAY -> Colors.dark_icon
            BLACK -> Colors.dark_icon
        }
    }

    @get:ColorRes
    val selectionColor: Int get() {
        return when (this) {
            WHITE -> Colors.white_selection
            SEPIA -> Colors.sepia_selection
            GRAY -> Colors.gray_selection
            BLACK -> Colors.black_selection
        }
    }

    /**
     * True for WHITE and SEPIA, false for GRAY and BLACK.
     */
    val isLight: Boolean
        get() {
            return when (this) {
                WHITE -> {
                    true
                }

                SEPIA -> {
                    true
                }

                GRAY -> {
                    false
                }

                BLACK -> {
                    false
                }
            }
        }

    @ColorRes
    fun getHighlightColor(highlightColor: Highlight.Color): Int {
        return when (highlightColor) {
            Highlight.Color.YELLOW -> Colors.highlight_yellow
            Highlight.Color.BLUE -> Colors.highlight_blue
            Highlight.Color.RED -> Colors.highlight_red
            Highlight.Color.GREEN -> Colors.highlight_green
        }
    }
}
