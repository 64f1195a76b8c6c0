/*
 * Holds a word with its optional language tag (JSON "language") and its etymologies.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class DictionaryEntry(
    val word: String,
    @SerializedName("language")
    val languageTag: String? = null,
    val etymologies: List<DictionaryEtymology>? = null
)
