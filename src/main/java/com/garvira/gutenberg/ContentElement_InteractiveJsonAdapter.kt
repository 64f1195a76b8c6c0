/*
 * Reads and writes ContentElement.Interactive as a JSON object through Moshi, with the same fields
 * as the Hyperlink adapter but no url. fromJson dispatches each key by its index in an options
 * table to a delegate adapter. After the object ends, it passes the gathered values to the
 * Interactive constructor. toJson emits the six keys in a fixed order with the same delegates. All
 * fields but elementId are required and may not be JSON null.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Objects

class ContentElement_InteractiveJsonAdapter(moshi: Moshi) : JsonAdapter<ContentElement.Interactive>() {
    /**
     * Branch numbers in fromJson are indexes into this list, so reordering the names requires
     * renumbering the branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("elementId", "startCFI", "endCFI", "firstPageIndex", "lastPageIndex", "rects")

    private val elementIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "elementId")

    private val cfiAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(), "startCFI")

    /**
     * Serves both page indexes, which decode as primitive ints.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "firstPageIndex")

    private val rectsAdapter: JsonAdapter<List<RectF>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, RectF::class.java), emptySet(), "rects")

    override fun fromJson(reader: JsonReader): ContentElement.Interactive {
        reader.beginObject()
        // A null left after the loop marks an absent key; a key repeated in the input keeps only
        // its last value.
        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // skipName and skipValue consume an unrecognised key together with its value,
                    // which may be a nested object or array.
                    reader.skipName()
                    reader.skipValue()
                }
                // No null check is made, so elementId ends up null either from an explicit null or
                // from absence.
                0 -> elementId = elementIdAdapter.fromJson(reader)
                1 -> startCFI = cfiAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("startCFI", "startCFI", reader)
                2 -> endCFI = cfiAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("endCFI", "endCFI", reader)
                3 -> firstPageIndex = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("firstPageIndex", "firstPageIndex", reader)
                4 -> lastPageIndex = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("lastPageIndex", "lastPageIndex", reader)
                5 -> rects = rectsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("rects", "rects", reader)
            }
        }
        reader.endObject()
        // Missing required keys are reported here in parameter order. A key that was present with
        // a null value never reaches this point, because the loop already threw.
        return ContentElement.Interactive(
            elementId = elementId,
            startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
            endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
            firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex", reader),
            lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex", reader),
            rects = rects ?: throw Util.missingProperty("rects", "rects", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ContentElement.Interactive?) {
        // Writing a null Interactive throws; wrap the adapter with nullSafe() where nulls must be
        // allowed.
        val value_ = Objects.requireNonNull<ContentElement.Interactive>(value, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("elementId")
        elementIdAdapter.toJson(writer, value_.elementId)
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

    override fun toString(): String {
        return "GeneratedJsonAdapter(ContentElement.Interactive)"
    }
}
