/*
 * Models a reader's place in a book as one of three shapes: a sentence id, a named anchor inside
 * an asset with an optional sentence, or a whole asset. Each shape records the Source that
 * produced it. withSource swaps only that source. Reading JSON goes through the companion Adapter,
 * which chooses the subclass from a "type" field.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.MalformedJsonException

/**
 * Gson routes this type through the companion Adapter. A "type" value other than anchor, asset or
 * sentence throws MalformedJsonException.
 */
@JsonAdapter(ReaderPosition.Adapter::class)
sealed class ReaderPosition(private val type: String) {

    enum class Source {
        @Suppress("unused")
        Navigation,
        Progress,
        Quote,
        Search,
        Swipe,
        Tts
    }

    /**
     * This is null for Asset, and may be null for Anchor.
     */
    abstract val sentenceId: Int?

    abstract val source: Source

    /**
     * Each subclass implements this with its data-class copy, so the result keeps its concrete
     * class and every other field.
     */
    abstract fun withSource(newSource: Source): ReaderPosition

    data class Sentence(
        override val sentenceId: Int,
        override val source: Source
    ) : ReaderPosition("sentence") {
        override fun withSource(newSource: Source): ReaderPosition =
            copy(source = newSource)
    }

    data class Anchor(
        var assetId: String,
        val anchorName: String,
        override val sentenceId: Int?,
        override val source: Source
    ) : ReaderPosition("anchor") {
        override fun withSource(newSource: Source): ReaderPosition =
            copy(source = newSource)
    }

    data class Asset(
        val assetId: String,
        override val source: Source
    ) : ReaderPosition("asset") {
        /**
         * An asset position never names a sentence.
         */
        override val sentenceId: Int? = null
        override fun withSource(newSource: Source): ReaderPosition =
            copy(source = newSource)
    }

    // Picks the concrete position class from the "type" field of the JSON object.
    companion object Adapter : DiscriminatedTypeAdapter<ReaderPosition>("type") {

        @Throws(MalformedJsonException::class)
        override fun readObject(jsonObject: JsonObject, type: String): ReaderPosition {
            // For example, {"type":"asset","assetId":"a1","source":"Swipe"} yields Asset("a1",
            // Swipe). Gson matches the remaining keys against the subclass field names.
            return when (type) {
                "anchor" -> Gson().fromJson(
                    jsonObject,
                    Anchor::class.java
                )
                "asset" -> Gson().fromJson(
                    jsonObject,
                    Asset::class.java
                )
                "sentence" -> Gson().fromJson(
                    jsonObject,
                    Sentence::class.java
                )
                else -> throw MalformedJsonException("unexpected type '$type'")
            }
        }
    }
}
