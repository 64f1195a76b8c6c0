/*
 * Reads each JSON object's type field and decodes the whole object with a new Gson instance into
 * the matching FormSource subtype.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter

import com.google.gson.Gson
import com.google.gson.JsonObject

// Picks the concrete FormSource subtype from the "type" discriminator
internal object FormSourceAdapter: DiscriminatedTypeAdapter<FormSource>("type") {
    override fun readObject(jsonObject: JsonObject, type: String): FormSource {
        // Any other tag gives the Unknown singleton instead of throwing.
        return when(type) {
            "status" -> Gson().fromJson(jsonObject, FormSource.Status::class.java)
            "shelf" -> Gson().fromJson(jsonObject, FormSource.Shelf::class.java)
            "semi-shelf" -> Gson().fromJson(jsonObject, FormSource.SemiShelf::class.java)
            else -> FormSource.Unknown
        }
    }
}
