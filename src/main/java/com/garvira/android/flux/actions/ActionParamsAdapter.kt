/*
 * Converts ActionParams to and from JSON. Reading parses the whole element, requires an object,
 * and turns its "type" string into a Type constant. The object is then handed to that constant's
 * parseJson. Writing serializes the value by its runtime class.
 */
package com.garvira.android.flux.actions

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

internal class ActionParamsAdapter : TypeAdapter<ActionParams>() {
    override fun read(reader: JsonReader): ActionParams? {
        // Gson reports elements of the wrong kind as IllegalStateException
        val jsonObject = try {
            // An element that is not an object, such as an array or number, makes asJsonObject
            // throw IllegalStateException, which is rethrown as MalformedJsonException.
            JsonParser()
                .parse(reader)
                ?.asJsonObject
        } catch (e: IllegalStateException) {
            throw MalformedJsonException(e)
        } ?: return null
        val type = try {
            // The field must be a primitive whose text exactly matches a constant name, including
            // case.
            val typeName = jsonObject.get("type").asJsonPrimitive.asString
            ActionParams.Type.valueOf(typeName)
        } catch (e: IllegalStateException) {
            throw MalformedJsonException(e)
        }
        return type.parseJson(jsonObject)
    }

    override fun write(writer: JsonWriter, value: ActionParams?) {
        if (value == null) {
            writer.nullValue()
        } else {
            // Passing value.javaClass makes Gson write the concrete class's fields rather than
            // treating the value as the interface type.
            Gson().toJson(value, value.javaClass, writer)
        }
    }
}
