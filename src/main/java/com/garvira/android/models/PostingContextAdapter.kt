package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Decodes a PostingContext from JSON by switching on the given type string. Variants that carry
 * data are parsed with a new Gson instance, "education-solo" returns the singleton, and any other
 * type falls back to Unknown.
 */
internal object PostingContextAdapter : DiscriminatedTypeAdapter<PostingContext>() {
    override fun readObject(jsonObject: JsonObject, type: String): PostingContext = when (type) {
        "global" -> Gson().fromJson(jsonObject, PostingContext.Global::class.java)
        "reading-group" -> Gson().fromJson(jsonObject, PostingContext.Group::class.java)
        "education-solo" -> PostingContext.EducationSolo
        "course" -> Gson().fromJson(jsonObject, PostingContext.Course::class.java)
        "school" -> Gson().fromJson(jsonObject, PostingContext.School::class.java)
        else -> PostingContext.Unknown
    }
}
