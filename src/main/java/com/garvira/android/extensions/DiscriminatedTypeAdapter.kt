/*
 * Base Gson adapter for polymorphic objects. read parses one JSON value, takes the string under
 * typeKey and passes the object and that string to the subclass's readObject, which picks the
 * concrete type. A JSON null yields null. A non-object value, or a missing or non-primitive key,
 * becomes a MalformedJsonException.
 */
package com.garvira.android.extensions

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Gson
import com.google.gson.TypeAdapter

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

abstract class DiscriminatedTypeAdapter<T>(private val typeKey: String = "type")
    : TypeAdapter<T>() {
    final override fun read(jsonReader: JsonReader): T? {
        val jsonObject: JsonObject?
        try {
            val jsonElement = JsonParser().parse(jsonReader)
            jsonObject = jsonElement?.takeUnless { it.isJsonNull }?.asJsonObject
        } catch (e: IllegalStateException) {
            throw MalformedJsonException("${javaClass}: parse error", e)
        }

        jsonObject ?: return null

        val type = try {
            jsonObject.get(typeKey)?.asJsonPrimitive?.asString
        } catch (e: IllegalStateException) {
            throw MalformedJsonException("${javaClass}: '$typeKey' key not found", e)
        } ?: throw MalformedJsonException("${javaClass}: '$typeKey' key not found")

        return readObject(jsonObject, type)
    }

    @Throws(MalformedJsonException::class)
    protected abstract fun readObject(jsonObject: JsonObject, type: String): T

    final override fun write(jsonWriter: JsonWriter, value: T?) {
        if (value == null) {
            jsonWriter.nullValue()
        } else {
            // Serializes by the runtime class rather than T, so subclass fields are written. It
            // uses a default Gson, without any adapters registered elsewhere.
            Gson().toJson(value as? Any, value.javaClass, jsonWriter)
        }
    }
}
