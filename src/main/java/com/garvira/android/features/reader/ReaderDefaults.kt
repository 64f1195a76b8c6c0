/*
 * Supplies the reader's starting theme, font family, font size and alignment, each as a fixed
 * constant.
 */
package com.garvira.android.features.reader

object ReaderDefaults {
    @JvmStatic
    val defaultTheme get() = ReaderTheme.WHITE
    @JvmStatic
    val defaultFontFamily get() = FontFamily.CLASSIC
    @JvmStatic
    val defaultFontSize get() = FontSize.NORMAL
    @JvmStatic
    val defaultAlignment get() = TextAlignment.LEFT
}
