/*
 * Gson model of an annotation on a quote; JSON keys quote and reading_group map to id fields.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class Annotation(
        val id: String,
        val user: User,
        @SerializedName("quote") val quoteId: String,
        val content: UserContent,
        val acl: Acl?,
        @SerializedName("reading_group") val readingGroupId: String?,
        val created: EpochTimestamp
)
