/*
 * Models user content as a sealed hierarchy. Text wraps a list of TextContent, and Audio carries a
 * URL, a processing flag, an optional transcript and a duration. Any other kind becomes Unknown.
 * The companion doubles as the Gson adapter: it extends DiscriminatedTypeAdapter with "kind" as
 * the discriminator field name. readObject picks the subclass from the type string it receives.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(UserContent.JsonAdapter::class)
sealed class UserContent(val kind: String) {
    // Gson adapter that picks the subclass from the "kind" field
    companion object JsonAdapter : DiscriminatedTypeAdapter<UserContent>("kind") {
        private const val AUDIO_KIND = "audio"
        private const val TEXT_KIND = "text"

        /**
         * Each known kind is decoded by a new plain Gson instance into its subclass. Unrecognized
         * kinds return Unknown instead of throwing, so unexpected kinds still parse.
         */
        override fun readObject(jsonObject: JsonObject, type: String): UserContent {
            return when (type) {
                TEXT_KIND -> Gson().fromJson(jsonObject, Text::class.java)
                AUDIO_KIND -> Gson().fromJson(jsonObject, Audio::class.java)
                else -> Unknown()
            }
        }
    }

    data class Text(val value: List<TextContent>) : com.garvira.android.models.UserContent(TEXT_KIND)

    /**
     * is_processing maps to isProcessing through SerializedName; transcript is nullable, and url
     * and duration are not.
     */
    data class Audio(
            val url: String,
            @SerializedName("is_processing") val isProcessing: Boolean = false,
            val transcript: String?,
            val duration: Long,
    ) : com.garvira.android.models.UserContent(AUDIO_KIND)

    /**
     * Unknown carries none of the JSON fields, only the fixed kind string.
     */
    class Unknown: com.garvira.android.models.UserContent("unknown")
}
