/*
 * Base Gson adapter that parses one JSON value into a JsonObject and passes it, with a Gson from
 * AppConfig, to the subclass's parseJsonObject. A JSON null yields null. A non-object value, or
 * any exception from the subclass, becomes a MalformedJsonException. Writing serializes by runtime
 * class through a default Gson.
 */
package com.garvira.android.extensions

import app.core.AppConfig as AppConf

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

abstract class JsonObjectTypeAdapter<T> : TypeAdapter<T>() {
    protected abstract fun parseJsonObject(gson: Gson, jsonObject: JsonObject): T

    override fun write(jsonWriter: JsonWriter, value: T?) {
        if (value == null) {
            jsonWriter.nullValue()
        } else {
            Gson().toJson(value as? Any, value.javaClass, jsonWriter)
        }
    }

    override fun read(jsonReader: JsonReader): T? {
        val jsonObject: JsonObject?
        try {
            val jsonElement = JsonParser().parse(jsonReader)
            jsonObject = jsonElement?.takeUnless { it.isJsonNull }?.asJsonObject
        } catch (e: IllegalStateException) {
            throw MalformedJsonException("${javaClass}: parse error", e)
        }

        jsonObject ?: return null

        try {
            // A fresh Gson is built on every read, and any failure while building it is also
            // reported as malformed JSON.
            val gson = AppConf.createGson().create()
            return parseJsonObject(gson, jsonObject)
        } catch (e: Exception) {
            throw MalformedJsonException("${javaClass}: parse error", e)
        }
    }
}
