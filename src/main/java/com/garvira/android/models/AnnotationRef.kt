/*
 * Gson model holding only an annotation id, JSON key annotation.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

data class AnnotationRef(
        @SerializedName("annotation") val annotationId: String
)
