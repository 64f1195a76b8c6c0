/*
 * Holds immutable page-rendering settings: page dimensions, a visual style that is either
 * reflowable or fixed-layout, and structural conventions for URLs and for sentence and word
 * matching. Every field but width and height has a default, so callers can override only what they
 * need through copy().
 */
package com.garvira.gutenberg

data class PageRendererSettings(
    val pageWidth: Int,
    val pageHeight: Int,
    val style: Style = Style.Reflowable.DEFAULT,
    val structure: Structure = Structure.DEFAULT,
) {
    sealed class Style() {
        /**
         * Text styling values are plain strings, such as "17px" or "#06c", and margins are plain
         * Doubles; none of them is validated here.
         */
        data class Reflowable(
            val contentMarginLeft: Double = 0.05,
            val contentMarginRight: Double = 0.05,
            val contentMarginTop: Double = 0.03,
            val contentMarginBottom: Double = 0.03,
            val fontFaces: Collection<String>? = null,
            val fontFamily: String = "Georgia, Times, \"Times New Roman\", serif",
            val fontSize: String = "17px",
            val lineHeight: String = "28px",
            val textAlign: String = "justify",
            val linkColor: String = "#06c",
            val textColor: String = "#333",
            val textShadowColor: String = "transparent",
            val backgroundColor: String = "white",
            val selectionBackgroundColor: String = "#80CCFFCC",
            val wordSpacing: String = "normal",
            val letterSpacing: String = "normal",
            override val useEditorStyle: Boolean = false,
        ) : Style() {
            companion object {
                val DEFAULT = Reflowable()
            }
        }

        data class FixedLayout(
            val viewport: String,
            val selectionBackgroundColor: String = "#80CCFFCC",
            val backgroundColor: String = "white",
        ) : Style() {
            /**
             * As a body property rather than a constructor parameter, this is left out of equals,
             * hashCode and copy().
             */
            override val useEditorStyle: Boolean = true

            companion object {
                val DEFAULT = FixedLayout("")
            }
        }

        abstract val useEditorStyle: Boolean
    }

    data class Structure(
        val contentBaseUrl: String = "file:///",
        val resourceUrlPrefix: String = "glasset://",
        val sentenceClassName: String = "s",
        val sentenceIdRegex: String = "^s([0-9]+)$",
        val wordRegex: String = "/(\\S+)/g",
    ) {
        companion object {
            val DEFAULT = Structure()
        }
    }
}
