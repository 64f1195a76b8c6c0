package com.garvira.android.extensions

import com.google.gson.TypeAdapter as w_2
import com.google.gson.stream.JsonReader as a_2
import com.google.gson.stream.JsonToken as b_2
import com.google.gson.stream.JsonWriter as c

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
) : w_2<T>() {

  // Any token other than NULL or STRING throws, so numbers or objects in the JSON fail the read.
  override fun read(reader: a_2): T? {
    return when (reader.peek()) {
      b_2.NULL -> {
        reader.nextNull()
        null
      }

      b_2.STRING -> {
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

  override fun write(writer: c, value: T?) {
    if (value == null) {
      writer.nullValue()
    } else {
      writer.value(serializedName(value))
    }
  }
}
