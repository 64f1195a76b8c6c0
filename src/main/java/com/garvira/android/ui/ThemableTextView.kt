/*
 * Keeps a text view's text appearance in step with the reader theme. A role, read once from the
 * layout attributes, picks a light or dark style for the current theme, and each theme change
 * applies that style again. Attaching to a window applies the stored theme once more, so a view
 * that never gets a change still shows the WHITE styling.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ThemeChangeListener
import com.garvira.android.R.styleable as Styleables
import com.garvira.android.R.style as Styles

/**
 * Automatically retains text appearances across theme changes. Use this class instead of classic
 * [android.widget.TextView] to avoid managing text appearance manually.
 */
class ThemableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs),
    ThemeChangeListener {

    /**
     * Fixed at construction; a null attribute set or an unknown value falls back to CELL_TITLE.
     */
    private val textRole = TextRole.fromAttributes(context, attrs, TextRole.CELL_TITLE)
    /**
     * The last theme delivered, which onAttachedToWindow applies again.
     */
    private var readerTheme = ReaderTheme.WHITE

    @StyleRes
    private fun textAppearanceFor(readerTheme: ReaderTheme): Int {
        // CELL_DETAILS, LABEL_SMALL and LABEL_SMALL_CAPS use one style for every theme. For
        // example, H2 with a theme whose isLight is false gives TextAppearance_H2_Dark.
        return when (textRole) {
            TextRole.H2 -> if (readerTheme.isLight) Styles.TextAppearance_H2_Light else Styles.TextAppearance_H2_Dark
            TextRole.CELL_TITLE -> if (readerTheme.isLight) Styles.TextAppearance_CellTitle_Light else Styles.TextAppearance_CellTitle_Dark
            TextRole.CELL_MAIN -> if (readerTheme.isLight) Styles.TextAppearance_CellMain_Light else Styles.TextAppearance_CellMain_Dark
            TextRole.CELL_DETAILS -> Styles.TextAppearance_CellDetails
            TextRole.LABEL_BIG -> if (readerTheme.isLight) Styles.TextAppearance_LabelBig_Light else Styles.TextAppearance_LabelBig_Dark
            TextRole.LABEL_SMALL -> Styles.TextAppearance_LabelSmall
            TextRole.LABEL_SMALL_CAPS -> Styles.TextAppearance_LabelSmallCaps
        }
    }

    override fun onThemeChanged(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme
        TextViewCompat.setTextAppearance(this, textAppearanceFor(readerTheme))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Applies the stored theme when attached, so the appearance matches even if no theme
        // change was delivered before.
        onThemeChanged(readerTheme)
    }

    /**
     * Declaration order matters, because the textRole attribute is matched against ordinals.
     */
    private enum class TextRole {
        H2,
        CELL_TITLE,
        CELL_MAIN,
        CELL_DETAILS,

        LABEL_BIG,
        LABEL_SMALL,
        LABEL_SMALL_CAPS,
        ;

        companion object {
            fun fromAttributes(
                context: Context,
                attributes: AttributeSet?,
                defaultRole: TextRole,
            ): TextRole {
                if (attributes == null) return defaultRole

                val typedArray = context.theme.obtainStyledAttributes(
                    attributes,
                    Styleables.ThemableTextView,
                    0,
                    0
                )
                try {
                    // A missing attribute yields the default's ordinal. Otherwise the integer must
                    // equal an entry's position: 0 is H2 and 6 is LABEL_SMALL_CAPS.
                    val index = typedArray.getInteger(Styleables.ThemableTextView_textRole, defaultRole.ordinal)
                    // A value such as 9 matches no entry and falls back to defaultRole.
                    return values().firstOrNull { it.ordinal == index } ?: defaultRole
                } finally {
                    // Runs in finally, so the typed array is recycled even when reading throws.
                    typedArray.recycle()
                }
            }
        }
    }
}
