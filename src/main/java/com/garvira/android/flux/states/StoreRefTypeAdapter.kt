package com.garvira.android.flux.states

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson as JsonConverter
import com.google.gson.JsonObject as JsonNode

internal object StoreRefTypeAdapter : DiscriminatedTypeAdapter<StoreRef>("kind") {

    /**
     * Any discriminator other than "id" or "slug", including a new kind, decodes to
     * StoreRef.Unknown instead of failing, so unrecognised payloads still parse.
     */
    override fun readObject(jsonObject: JsonNode, type: String): StoreRef = when (type) {
        "id" -> JsonConverter().fromJson(jsonObject, StoreRef.Id::class.java)
        "slug" -> JsonConverter().fromJson(jsonObject, StoreRef.Slug::class.java)
        else -> StoreRef.Unknown
    }

}
