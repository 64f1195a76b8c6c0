/*
 * Rebuilds StoreRef values from JSON using the "kind" discriminator.
 */
package com.garvira.android.flux.states

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject

internal object StoreRefTypeAdapter : DiscriminatedTypeAdapter<StoreRef>("kind") {

    /**
     * Only "id" and "slug" are parsed, by a new Gson; any other type returns StoreRef.Unknown
     * instead of throwing.
     */
    override fun readObject(jsonObject: JsonObject, type: String): StoreRef = when (type) {
        "id" -> Gson().fromJson(jsonObject, StoreRef.Id::class.java)
        "slug" -> Gson().fromJson(jsonObject, StoreRef.Slug::class.java)
        else -> StoreRef.Unknown
    }

}
