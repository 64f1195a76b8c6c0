/*
 * Represents user content as either text or audio, chosen by the JSON "kind" field through
 * DiscriminatedTypeAdapter. readObject maps each known kind to its subclass, and any other kind
 * becomes Unknown with an empty value.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

@com.google.gson.annotations.JsonAdapter(RawUserContent.JsonAdapter::class)
sealed class RawUserContent(val value: String, val kind: String) {
    companion object {
        const val TEXT_KIND = "text"
        const val AUDIO_KIND = "audio"
    }

    class JsonAdapter :
        DiscriminatedTypeAdapter<RawUserContent>(
            "kind"
        ) {
        /**
         * type holds the "kind" value, and matching is exact, so any other spelling yields
         * Unknown.
         */
        override fun readObject(jsonObject: JsonObject, type: String): RawUserContent =
            when (type) {
                TEXT_KIND ->
                    Gson().fromJson(jsonObject, Text::class.java)
                AUDIO_KIND ->
                    Gson().fromJson(jsonObject, Audio::class.java)
                else -> Unknown()
            }
    }

    class Text(value: String) :
        RawUserContent(value, TEXT_KIND)

    /**
     * languageCode and sampleRate are read from snake_case JSON names.
     */
    class Audio(
        value: String,
        val encoding: String,
        @SerializedName("language_code") val languageCode: String,
        @SerializedName("sample_rate") val sampleRate: Int
    ) : RawUserContent(value, AUDIO_KIND)

    class Unknown : RawUserContent("", "unknown")
}
