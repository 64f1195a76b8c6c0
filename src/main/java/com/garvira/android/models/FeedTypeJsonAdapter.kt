/*
 * Turns a JSON object and its discriminator string into the matching FeedType variant. Its keys
 * mirror the type strings that FeedType passes to its base constructor.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject

internal object FeedTypeJsonAdapter : DiscriminatedTypeAdapter<FeedType>() {

    /**
     * A fresh default Gson parses each entity variant from the same object, so the id is read from
     * the property named courseId, bookId and so on. Main returns the singleton without reading
     * any fields.
     */
    override fun readObject(jsonObject: JsonObject, type: String): FeedType {
        return when (type) {
            "author" -> {
                Gson().fromJson(
                    jsonObject,
                    FeedType.Author::class.java,
                )
            }
            "book" -> {
                Gson().fromJson(
                    jsonObject,
                    FeedType.Book::class.java,
                )
            }
            "course" -> {
                Gson().fromJson(
                    jsonObject,
                    FeedType.Course::class.java,
                )
            }
            "group" -> {
                Gson().fromJson(
                    jsonObject,
                    FeedType.Group::class.java,
                )
            }
            "main" -> FeedType.Main
            "school" -> {
                Gson().fromJson(
                    jsonObject,
                    FeedType.School::class.java,
                )
            }
            "user" -> {
                Gson().fromJson(
                    jsonObject,
                    FeedType.User::class.java,
                )
            }
            else -> {
                // Any string not matched above, including "unknown", gives FeedType.Unknown, so an
                // unrecognised discriminator does not make parsing throw here.
                FeedType.Unknown
            }
        }
    }
}
