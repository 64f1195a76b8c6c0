/*
 * Holds a bookmarked dictionary or translation query, with an optional user count and user ids, in
 * the form Gson reads from JSON. Gson decodes the Query hierarchy through QueryAdapter, which is
 * built with "kind" and turns the type string it receives into a Dictionary, Translation or
 * fallback Unknown query. Each query derives a DictionaryKey from its own fields.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Models a dictionary bookmark
 */
data class DictionaryBookmark(
    val query: Query,
    @SerializedName("users_count") val usersCount: Int? = null,
    @SerializedName("users") val userIds: List<String>? = null,
) {

    /**
     * Gson routes every Query field through QueryAdapter, so the subclass is picked from the JSON
     * type string rather than from the declared type.
     */
    @JsonAdapter(QueryAdapter::class)
    sealed class Query {
        abstract val key: DictionaryKey
        abstract val kind: String
        abstract val text: String
        abstract val languageTag: String

        data class Dictionary(
            override val kind: String,
            @SerializedName("language") override val languageTag: String,
            val word: String
        ) : Query() {
            /**
             * Text mirrors word, so both Query subclasses expose a common text property.
             */
            override val text: String get() = word
            override val key: DictionaryKey.Dictionary
                get() = DictionaryKey.Dictionary(word = text, languageTag = languageTag)
        }

        data class Translation(
            override val kind: String,
            override val text: String,
            val source: String,
            val target: String
        ) : Query() {
            override val key: DictionaryKey.Translation
                get() = DictionaryKey.Translation(
                    text = text,
                    inputLanguageTag = source,
                    outputLanguageTag = target
                )

            /**
             * Joins source and target with no separator, e.g. "en" and "fr" give "enfr".
             */
            override val languageTag: String
                get() = source + target
        }

        class Unknown : Query() {
            /**
             * Unknown has no key, and reading it throws IllegalStateException, so callers must
             * handle Unknown before asking for a key.
             */
            override val key: DictionaryKey
                get() = throw IllegalStateException()
            override val kind: String = "unknow"
            override val text: String = ""
            override val languageTag: String = "unknown"
        }
    }

    private object QueryAdapter : DiscriminatedTypeAdapter<Query>("kind") {
        /**
         * Matching is case-sensitive, so any other type string, including lowercase forms, becomes
         * Unknown instead of failing the parse. Each match parses the same JSON object with a
         * fresh Gson into that subclass.
         */
        override fun readObject(jsonObject: JsonObject, type: String): Query {
            return when (type) {
                "DICTIONARY" -> Gson().fromJson(jsonObject, Query.Dictionary::class.java)
                "TRANSLATION" -> Gson().fromJson(jsonObject, Query.Translation::class.java)
                else -> Query.Unknown()
            }
        }
    }
}
