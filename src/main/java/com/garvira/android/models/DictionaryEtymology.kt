/*
 * Lists an etymology's part-of-speech tags, read from JSON "pos_tags".
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class DictionaryEtymology(
    @SerializedName("pos_tags") val posTags: List<DictionaryPosTag>? = null
)
