/*
 * Decodes reading-activity sources: the base adapter gives readObject the JSON object and its type
 * string, and each known type is parsed into its subclass with a new Gson.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject

object ReadingActivitySourceAdapter : DiscriminatedTypeAdapter<ReadingActivitySource>() {
    override fun readObject(jsonObject: JsonObject, type: String): ReadingActivitySource {
        // Any type other than course, form or user throws with no message, whereas
        // ReadingContextAdapter falls back to Unknown.
        return when (type) {
            "course"    -> Gson().fromJson(jsonObject, ReadingActivitySource.Course::class.java)
            "form"      -> Gson().fromJson(jsonObject, ReadingActivitySource.Form::class.java)
            "user"      -> Gson().fromJson(jsonObject, ReadingActivitySource.User::class.java)
            else        -> throw IllegalStateException()
        }
    }
}
