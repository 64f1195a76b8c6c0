/*
 * Identifies a sentence by form, segmentation and sentence ids, plus an optional asset and
 * position, and is stored in JSON as one slash-separated string. toString writes that string and
 * fromString parses it back. The companion object is the Gson TypeAdapter, so read and write go
 * through those two methods.
 */
package com.garvira.android.models

import com.google.gson.TypeAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import timber.log.Timber

@com.google.gson.annotations.JsonAdapter(QuoteRef.JsonAdapter::class)
data class QuoteRef(
    val formId: String,
    val segmentationId: String,
    val sentenceId: Int,
    @field:SerializedName("asset") val assetId: String? = null,
    @field:SerializedName("position") val positionSeconds: Long = UNDEFINED_POSITION
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it, and a copy loses the text.
     */
    var text: String? = null

    /**
     * Writes the parts so fromString reads it back; a null asset becomes an empty part and a
     * null text leaves out the sixth part.
     */
    override fun toString(): String =
        "$formId/$segmentationId/$sentenceId/${assetId ?: ""}/$positionSeconds" +
            (text?.let { "/$it" } ?: "")

    companion object JsonAdapter :
        TypeAdapter<QuoteRef>() {
        fun fromString(stringValue: String): QuoteRef? {
            // limit = 6 keeps any further slashes inside the text part, e.g. "f/s/3//12/a/b" gives
            // text "a/b".
            val p = stringValue.split("/", limit = 6)

            var position: Long = UNDEFINED_POSITION
            var asset: String? = null
            var text: String? = null

            // Form and segmentation ids must be non-empty; a non-numeric sentence part fails later
            // in toInt and also yields null.
            return if (p.size >= 3 && p[0].isNotEmpty() && p[1].isNotEmpty()) {
                try {
                    // Up to four parts: the fourth is the text; otherwise asset, position and text follow
                    if (p.size <= 4) {
                        text = p.drop(3).firstOrNull()
                    } else {
                        asset = p[3].takeIf { it.isNotEmpty() }
                        // An empty position part becomes UNDEFINED_POSITION, e.g. "f/s/3/x//t"
                        // gives asset x, position -1 and text t.
                        position = p[4].takeIf { it.isNotEmpty() }?.toLong()
                            ?: UNDEFINED_POSITION

                        text = p.drop(5).firstOrNull()
                    }
                    QuoteRef(
                        formId = p[0],
                        segmentationId = p[1],
                        sentenceId = p[2].toInt(),
                        assetId = asset,
                        positionSeconds = position
                    ).also {
                        it.text = text
                    }
                } catch (e: NumberFormatException) {
                    Timber.e(e, "Failed to parse quote ref string \"$stringValue\"!")
                    null
                }
            } else {
                null
            }
        }

        override fun read(reader: JsonReader): QuoteRef? {
            return when (reader.peek()) {
                JsonToken.NULL -> {
                    reader.nextNull()
                    null
                }
                else -> {
                    val stringValue = reader.nextString()
                    return fromString(stringValue)
                }
            }
        }

        // A ref with no asset and no text is written as "f/s/3//-1", which fromString reads back
        // with a null asset.
        override fun write(writer: JsonWriter, ref: QuoteRef?) {
            if (ref == null) {
                writer.nullValue()
            } else {
                writer.value(ref.toString())
            }
        }
    }
}
