/*
 * Identifies a dictionary lookup by word and language, or a translation by text plus input and
 * output languages.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * A key identifying a dictionary definition or a translation
 */
sealed class DictionaryKey {
    data class Dictionary(
        val word: String,
        @SerializedName("language") val languageTag: String
    ) : DictionaryKey() {

        /**
         * Builds the bookmark query with kind "DICTIONARY", the string QueryAdapter maps back to a
         * Dictionary query.
         */
        fun getQuery(): DictionaryBookmark.Query.Dictionary {
            return DictionaryBookmark.Query.Dictionary(
                kind = "DICTIONARY",
                languageTag = languageTag,
                word = word
            )
        }
    }

    data class Translation(
        val text: String,
        val inputLanguageTag: String,
        val outputLanguageTag: String,
    ) : DictionaryKey()
}
