/*
 * Lists reader text alignments and converts each to its CSS text-align keyword.
 */
package com.garvira.android.features.reader

enum class TextAlignment {
    LEFT, JUSTIFY;

    fun toCssValue(): String {
        return when (this) {
            LEFT -> "left"
            JUSTIFY -> "justify"
        }
    }
}
