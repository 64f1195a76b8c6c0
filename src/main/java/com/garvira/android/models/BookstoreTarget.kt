/*
 * Models a bookstore navigation target as one keyed variant or Unknown. Via @JsonAdapter, Gson
 * routes every BookstoreTarget through the companion Adapter: read picks a subtype by key, and
 * write serialises by runtime class, so written subtypes carry the key read looks for.
 */
package com.garvira.android.models

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

@JsonAdapter(BookstoreTarget.Adapter::class)
sealed class BookstoreTarget {

    data class Form(@SerializedName("form") val formId: String) : BookstoreTarget()
    data class Store(@SerializedName("store") val storeId: String) : BookstoreTarget()
    data class StoreSlug(@SerializedName("store_slug") val storeSlug: String) : BookstoreTarget()
    data class Author(@SerializedName("author") val authorId: String) : BookstoreTarget()
    data class Href(@SerializedName("href") val href: String) : BookstoreTarget()
    class Unknown : BookstoreTarget() {
        /**
         * All Unknown instances are equal, and the constant hashCode keeps that consistent.
         */
        override fun equals(other: Any?): Boolean =
            other is Unknown

        override fun hashCode(): Int = 42
    }

    companion object Adapter : TypeAdapter<BookstoreTarget>() {

        override fun read(reader: JsonReader): BookstoreTarget? {
            // A non-object element such as an array makes asJsonObject throw; it is rethrown as
            // MalformedJsonException, an IOException.
            val jsonObject = try {
                JsonParser().parse(reader)?.asJsonObject
            } catch (e: IllegalStateException) {
                throw MalformedJsonException(e)
            } ?: return null

            // The subtype is chosen by the first known key present in the object
            return when {
                // Checks run in this order whatever the key order in the JSON, so
                // {"href":"x","form":"f"} yields Form.
                jsonObject.has("form") -> Gson().fromJson(jsonObject, Form::class.java)
                jsonObject.has("store") -> Gson().fromJson(jsonObject, Store::class.java)
                jsonObject.has("store_slug") -> Gson().fromJson(jsonObject, StoreSlug::class.java)
                jsonObject.has("author") -> Gson().fromJson(jsonObject, Author::class.java)
                jsonObject.has("href") -> Gson().fromJson(jsonObject, Href::class.java)
                else -> Unknown()
            }
        }

        override fun write(writer: JsonWriter, target: BookstoreTarget?) {
            target ?: run {
                writer.nullValue()
                return
            }
            // Uses the runtime class so subtype fields like "form" are written; an Unknown has no
            // fields, so it writes {} and reads back as Unknown.
            Gson().toJson(target, target.javaClass, writer)
        }
    }
}
