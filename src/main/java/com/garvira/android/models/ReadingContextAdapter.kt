/*
 * Turns a JSON object into a ReadingContext using its kind field. The three audience kinds return
 * the shared singletons and ignore any other fields. The three scoped kinds are parsed into their
 * data classes, and any other kind becomes Unknown instead of failing.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject

object ReadingContextAdapter : DiscriminatedTypeAdapter<ReadingContext>("kind") {
    override fun readObject(jsonObject: JsonObject, type: String): ReadingContext {
        return when (type) {
            "everybody"             -> ReadingContext.Everybody
            "friends"               -> ReadingContext.Friends
            "me"                    -> ReadingContext.Me
            "education-course"      -> Gson().fromJson(jsonObject, ReadingContext.Course::class.java)
            "education-school"      -> Gson().fromJson(jsonObject, ReadingContext.School::class.java)
            "reading-group"         -> Gson().fromJson(jsonObject, ReadingContext.Group::class.java)
            else                    -> ReadingContext.Unknown
        }
    }
}
