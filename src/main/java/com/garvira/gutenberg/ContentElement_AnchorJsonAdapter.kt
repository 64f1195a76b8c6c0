/*
 * Reads and writes ContentElement.Anchor as a JSON object with six named fields, delegating each
 * value to an adapter obtained from the given Moshi once at construction. CFI fields go through
 * whatever CFI adapter that Moshi holds, and rects through a List of RectF adapter. On read, every
 * field except elementId is required and must be non-null. On write, all six fields are emitted in
 * a fixed order, and a null Anchor is rejected.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentElement_AnchorJsonAdapter(moshi: Moshi) : JsonAdapter<ContentElement.Anchor>() {
  /**
   * Name order here defines the indices returned by selectName in fromJson, so the two must change
   * together.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("elementId",
      "startCFI", "endCFI", "firstPageIndex", "lastPageIndex", "rects")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "elementId")

  /**
   * One CFI adapter serves both startCFI and endCFI.
   */
  private val cfiAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(),
      "startCFI")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "firstPageIndex")

  /**
   * Built as a parameterized List of RectF type so Moshi resolves an element adapter for the
   * rectangles.
   */
  private val rectsAdapter: JsonAdapter<List<RectF>> = moshi.adapter(Types.newParameterizedType(List::class.java,
      RectF::class.java), emptySet(), "rects")

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("ContentElement.Anchor").append(')') }

  /**
   * Fields start null so a missing key can be told apart from a present one; if a key repeats, the
   * last value read wins.
   */
  override fun fromJson(reader: JsonReader): ContentElement.Anchor {
    var elementId: String? = null
    var startCFI: CFI? = null
    var endCFI: CFI? = null
    var firstPageIndex: Int? = null
    var lastPageIndex: Int? = null
    var rects: List<RectF>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> elementId = stringAdapter.fromJson(reader)
        // An explicit JSON null for a required field fails here with unexpectedNull, while an
        // absent field fails later with missingProperty.
        1 -> startCFI = cfiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startCFI", "startCFI", reader)
        2 -> endCFI = cfiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endCFI", "endCFI", reader)
        3 -> firstPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstPageIndex",
            "firstPageIndex", reader)
        4 -> lastPageIndex = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastPageIndex",
            "lastPageIndex", reader)
        5 -> rects = rectsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rects", "rects", reader)
        else -> Unit
      }
    }
    reader.endObject()
    // elementId is passed as read and may stay null; every other field must have been seen.
    return ContentElement.Anchor(
        elementId = elementId,
        startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
        endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
        firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex",
            reader),
        lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex",
            reader),
        rects = rects ?: throw Util.missingProperty("rects", "rects", reader)
    )
  }

  /**
   * Does not accept null itself; callers needing nullable values must wrap the adapter with
   * nullSafe, as the message says.
   */
  override fun toJson(writer: JsonWriter, value_: ContentElement.Anchor?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes all six names in the same order as the options list, including elementId even when it
    // is null.
    writer.beginObject()
    writer.name("elementId")
    stringAdapter.toJson(writer, value_.elementId)
    writer.name("startCFI")
    cfiAdapter.toJson(writer, value_.startCFI)
    writer.name("endCFI")
    cfiAdapter.toJson(writer, value_.endCFI)
    writer.name("firstPageIndex")
    intAdapter.toJson(writer, value_.firstPageIndex)
    writer.name("lastPageIndex")
    intAdapter.toJson(writer, value_.lastPageIndex)
    writer.name("rects")
    rectsAdapter.toJson(writer, value_.rects)
    writer.endObject()
  }
}
