/*
 * Lets Moshi convert android.graphics.RectF through annotated fromJson and toJson methods, using a
 * compact object whose keys l, t, r and b hold the four edges. A JSON null maps to a null RectF in
 * both directions. Reading requires all four keys and skips any others.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class RectFAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): RectF? {
        // Peeking before beginObject lets a JSON null be consumed and returned as null instead of
        // failing because the token is not an object.
        val peeked = reader.peek()
        if (peeked == JsonReader.Token.NULL) {
            reader.nextNull<Any>()
            return null
        }

        reader.beginObject()
        var left: Float? = null
        var top: Float? = null
        var right: Float? = null
        var bottom: Float? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Numbers are read as doubles and narrowed to float, so any precision beyond float
                // is lost. A repeated key keeps its last value.
                0 -> left = reader.nextDouble().toFloat()
                1 -> top = reader.nextDouble().toFloat()
                2 -> right = reader.nextDouble().toFloat()
                3 -> bottom = reader.nextDouble().toFloat()
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Any missing edge, as in {"l":0,"t":0,"r":10}, fails only after the whole object has been
        // consumed, and the exception carries no message.
        return if (left != null && top != null && right != null && bottom != null) {
            RectF(left, top, right, bottom)
        } else {
            throw JsonDataException()
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, rect: RectF?) {
        if (rect == null) {
            writer.nullValue()
        } else {
            writer.beginObject()
            writer.name("l").value(rect.left.toDouble())
            writer.name("t").value(rect.top.toDouble())
            writer.name("r").value(rect.right.toDouble())
            writer.name("b").value(rect.bottom.toDouble())
            writer.endObject()
        }
    }

    companion object {
        /**
         * Kept in the companion so that the names table is built once and shared by all instances.
         */
        private val options = JsonReader.Options.of("l", "t", "r", "b")
    }
}
