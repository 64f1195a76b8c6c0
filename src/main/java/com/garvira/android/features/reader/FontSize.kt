/*
 * Ordered reader text sizes, each mapped to a CSS pixel size. next and previous step by ordinal,
 * so the declaration order is the size scale.
 */
package com.garvira.android.features.reader

enum class FontSize {
    SMALLER,
    SMALL,
    NORMAL,
    BIG,
    BIGGER,
    LARGE,
    XLARGE,
    XXLARGE,
    XXXLARGE;

    /**
     * The result ignores the size and depends only on the factor. For example, 1.0 gives "1.5".
     */
    fun getLineHeight(spacingFactor: Double): String = (spacingFactor * 1.5).toString()

    fun getCssSize(): String = when(this) {
        SMALLER -> "13.04px"
        SMALL -> "14.67px"
        NORMAL -> "16.50px"
        BIG -> "18.56px"
        BIGGER -> "20.88px"
        LARGE -> "23.49px"
        XLARGE -> "29.73px"
        XXLARGE -> "37.63px"
        XXXLARGE -> "47.63px"
    }

    /**
     * Returns null past XXXLARGE; previous likewise returns null before SMALLER.
     */
    fun next(): FontSize? {
        val values = FontSize.values()
        return if (ordinal + 1 < values.size) {
            values[ordinal + 1]
        } else null
    }

    fun previous(): FontSize? {
        return if (ordinal >= 1) {
            values()[ordinal - 1]
        } else null
    }
}
