/*
 * Describes a resource by its MIME type, with an optional title, spans, image, layout, duration
 * and byte length.
 */
package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/**
 * Gson fills durationSeconds from the JSON key "duration".
 */
data class SegmentationResource(
    val mime: String,
    val title: String? = null,
    val spans: SegmentationSpans? = null,
    val image: SegmentationImage? = null,
    val layout: SegmentationLayout? = null,
    @SerializedName("duration") val durationSeconds: Float? = null,
    val byteLength: Long? = null
)
