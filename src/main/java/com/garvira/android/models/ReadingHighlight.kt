/*
 * Holds a highlight's color and owning user id, plus the ids of its annotations, reactions and
 * read-alouds. The color and each list may be null.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class ReadingHighlight (
        val color: String?,
        @SerializedName("user")
        val userId: String,
        @SerializedName("annotations")
        val annotationsIds: List<String>?,
        @SerializedName("reactions")
        val reactions: List<String>?,
        @SerializedName("readalouds")
        val readAloudIds: List<String>?
)
