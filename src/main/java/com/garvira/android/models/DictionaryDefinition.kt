/*
 * Holds a definition's text and optional links, with nested sub-definitions of the same type
 * forming a tree.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class DictionaryDefinition(
    val text: String? = null,
    @SerializedName("subdefs") val subDefinitions: List<DictionaryDefinition>? = null,
    val links: List<String>? = null
)
