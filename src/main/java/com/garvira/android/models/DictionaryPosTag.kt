/*
 * Gson model for one part-of-speech entry, read from the "pos_tag" key, with optional definitions
 * and synonyms.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class DictionaryPosTag(
    @SerializedName("pos_tag") val name: String,
    val definitions: List<DictionaryDefinition>? = null,
    val synonyms: List<String>? = null
)
