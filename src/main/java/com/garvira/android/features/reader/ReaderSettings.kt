/*
 * Holds the reader's display preferences as immutable state, turns them into a reflowable page
 * style for the renderer, and round-trips them through SharedPreferences. save writes each field
 * under keyPrefix plus a fixed field name, and load reads the same keys back. Any missing key
 * falls back to the same default the constructor uses. Different prefixes give disjoint keys, so
 * several settings sets can share one preferences file.
 */
package com.garvira.android.features.reader

import android.content.Context
import android.content.SharedPreferences
import com.garvira.android.R
import com.garvira.android.extensions.colorToRgbaString
import com.garvira.android.extensions.getEnum
import com.garvira.android.extensions.putEnum
import com.garvira.gutenberg.PageRendererSettings
import org.rekotlin.StateType

data class ReaderSettings(
    val theme: ReaderTheme = ReaderDefaults.defaultTheme,
    val fontFamily: FontFamily = ReaderDefaults.defaultFontFamily,
    val fontSize: FontSize = ReaderDefaults.defaultFontSize,
    val textAlignment: TextAlignment = ReaderDefaults.defaultAlignment,
    val useEditorStyle: Boolean = false,
    val showPageNumbers: Boolean = true,
    val enableChangePageWithVolume: Boolean = false,
    val lineSpacing: Int = 0,
    val wordSpacing: Int = 0,
    val letterSpacing: Int = 0
) : StateType {
    /**
     * Side margins become fractions of the page width: for example, a 48px left margin on a 1080px
     * page gives about 0.0444. A pageWidth of zero or less yields 0.0 rather than dividing by it.
     * Word spacing shrinks by 0.05em per negative step and grows by 0.5em per positive step, so -2
     * gives "-0.1em" and 1 gives "0.5em". Letter spacing uses 0.01em and 0.05em per step, so 2
     * gives "0.1em". A zero step maps to "normal". Theme colour resources are turned into rgba
     * strings, and the text shadow takes the panel colour.
     */
    fun toTextStyle(context: Context, pageWidth: Int): PageRendererSettings.Style.Reflowable {
        val marginLeftAmount = context.resources.getDimension(R.dimen.readerMarginLeft)
        val marginRightAmount = context.resources.getDimension(R.dimen.readerMarginRight)
        return PageRendererSettings.Style.Reflowable.DEFAULT.copy(
            contentMarginLeft = (if (pageWidth > 0) marginLeftAmount.toDouble() / pageWidth else 0.0),
            contentMarginRight = (if (pageWidth > 0) marginRightAmount.toDouble() / pageWidth else 0.0),
            contentMarginTop = 0.0,
            contentMarginBottom = 0.0,
            fontFaces = fontFamily.getFontFaces(),
            fontFamily = fontFamily.getCssFontFamily(),
            fontSize = fontSize.getCssSize(),
            lineHeight = fontSize.getLineHeight(getLineSpacingScale()),
            textAlign = textAlignment.toCssValue(),
            linkColor = colorToRgbaString(context, theme.accentColor),
            textColor = colorToRgbaString(context, theme.textColor),
            textShadowColor = colorToRgbaString(context, theme.panelColor),
            wordSpacing = if (wordSpacing < 0) {
                (wordSpacing * 0.05).toString() + "em"
            } else if (wordSpacing > 0) {
                (wordSpacing * 0.5).toString() + "em"
            } else {
                "normal"
            },
            letterSpacing = if (letterSpacing < 0) {
                (letterSpacing * 0.01).toString() + "em"
            } else if (letterSpacing > 0) {
                (letterSpacing * 0.05).toString() + "em"
            } else {
                "normal"
            },
            useEditorStyle = useEditorStyle
        )
    }

    /**
     * Scales line height linearly from the step count. Each negative step removes 0.08, so -5
     * gives 0.6. Each positive step adds 0.1, so 5 gives 1.5, and 0 gives exactly 1.0. Nothing
     * clamps the input, so -10 would give 0.2.
     */
    private fun getLineSpacingScale(): Double {
        return if (lineSpacing < 0) {
            1.0 - 0.4 * (lineSpacing / -5.0)
        } else {
            1.0 + 0.5 * (lineSpacing / 5.0)
        }
    }

    /**
     * Only stages the values on the editor; the caller must still commit or apply it. The key
     * names here must stay in step with load, or saved values would be read back as defaults.
     */
    fun save(editor: SharedPreferences.Editor, keyPrefix: String) {
        editor.putEnum(themeKey(keyPrefix), theme)
        editor.putEnum(fontFamilyKey(keyPrefix), fontFamily)
        editor.putEnum(fontSizeKey(keyPrefix), fontSize)
        editor.putEnum(textAlignmentKey(keyPrefix), textAlignment)
        editor.putBoolean(useEditorStyleKey(keyPrefix), useEditorStyle)
        editor.putBoolean(showPageNumbersKey(keyPrefix), showPageNumbers)
        editor.putBoolean(changePageWithVolumeKey(keyPrefix), enableChangePageWithVolume)
        editor.putInt(lineSpacingKey(keyPrefix), lineSpacing)
        editor.putInt(wordSpacingKey(keyPrefix), wordSpacing)
        editor.putInt(letterSpacingKey(keyPrefix), letterSpacing)
    }

    companion object {
        /**
         * Reading from empty preferences produces a value equal to default, because every fallback
         * matches the constructor defaults.
         */
        fun load(sharedPreferences: SharedPreferences, keyPrefix: String): ReaderSettings =
            ReaderSettings(
                theme = sharedPreferences.getEnum(themeKey(keyPrefix), ReaderDefaults.defaultTheme),
                fontFamily = sharedPreferences.getEnum(fontFamilyKey(keyPrefix), ReaderDefaults.defaultFontFamily),
                fontSize = sharedPreferences.getEnum(fontSizeKey(keyPrefix), ReaderDefaults.defaultFontSize),
                textAlignment = sharedPreferences.getEnum(textAlignmentKey(keyPrefix), ReaderDefaults.defaultAlignment),
                useEditorStyle = sharedPreferences.getBoolean(useEditorStyleKey(keyPrefix), false),
                showPageNumbers = sharedPreferences.getBoolean(showPageNumbersKey(keyPrefix), true),
                enableChangePageWithVolume = sharedPreferences.getBoolean(changePageWithVolumeKey(keyPrefix), false),
                lineSpacing = sharedPreferences.getInt(lineSpacingKey(keyPrefix), 0),
                wordSpacing = sharedPreferences.getInt(wordSpacingKey(keyPrefix), 0),
                letterSpacing = sharedPreferences.getInt(letterSpacingKey(keyPrefix), 0)
            )

        private fun themeKey(keyPrefix: String) = "${keyPrefix}theme"
        private fun fontFamilyKey(keyPrefix: String) = "${keyPrefix}fontFamily"
        private fun fontSizeKey(keyPrefix: String) = "${keyPrefix}fontSize"
        private fun textAlignmentKey(keyPrefix: String) = "${keyPrefix}textAlignment"
        private fun useEditorStyleKey(keyPrefix: String) = "${keyPrefix}useEditorStyle"
        private fun showPageNumbersKey(keyPrefix: String) = "${keyPrefix}showPageNumbers"
        private fun changePageWithVolumeKey(keyPrefix: String) = "${keyPrefix}changePageWithVolume"
        private fun lineSpacingKey(keyPrefix: String) = "${keyPrefix}lineSpacing"
        private fun wordSpacingKey(keyPrefix: String) = "${keyPrefix}wordSpacing"
        private fun letterSpacingKey(keyPrefix: String) = "${keyPrefix}letterSpacing"

        /**
         * Built entirely from constructor defaults, so it equals the result of load on preferences
         * with none of the prefixed keys.
         */
        val default = ReaderSettings()
    }
}
