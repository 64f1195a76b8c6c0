package com.garvira.android.extensions

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * A JSON type adapter that reads and writes an [Enum] by its serialized name.
 *
 * @param values The constants of the Enum [T].
 * @param fallbackValue The enum value considered as a fallback when the raw value cannot be matched.
 * @param serializedName A function that returns the raw value for the given enum constant.
 */
open class EnumJsonAdapter<T : Enum<T>>(
  val values: Array<T>,
  val fallbackValue: T?,
  val serializedName: (T) -> String = { enumValue -> enumValue.name },
) : TypeAdapter<T>() {

  // Any token other than NULL or STRING throws, so numbers or objects in the JSON fail the read.
  override fun read(reader: JsonReader): T? {
    return when (reader.peek()) {
      JsonToken.NULL -> {
        reader.nextNull()
        null
      }

      JsonToken.STRING -> {
        val value = reader.nextString()
        // Unknown strings map to fallbackValue, which may itself be null. If two constants share a
        // serialized name, the one earlier in values wins.
        values.firstOrNull { serializedName(it) == value } ?: fallbackValue
      }

      else -> {
        throw IllegalArgumentException()
      }
    }
  }

  override fun write(writer: JsonWriter, value: T?) {
    if (value == null) {
      writer.nullValue()
    } else {
      writer.value(serializedName(value))
    }
  }
}
