/*
 * Gson model of an annotation reply; unlike Annotation, the author arrives only as an id.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class AnnotationReply(
        val id: String,
        @SerializedName("user") val userId: String,
        val content: UserContent,
        val created: EpochTimestamp,
        @SerializedName("annotation") val annotationId: String,
        val acl: Acl?
)
