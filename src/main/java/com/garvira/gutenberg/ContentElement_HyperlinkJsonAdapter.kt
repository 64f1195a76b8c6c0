/*
 * Reads and writes ContentElement.Hyperlink as a JSON object through Moshi. fromJson matches each
 * key against a fixed options table, decodes its value with a delegate adapter taken from the
 * Moshi instance, and builds the Hyperlink once the object closes. toJson writes the same seven
 * keys in a fixed order through the same delegates. Every field except elementId must be present
 * and non-null on read.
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

class ContentElement_HyperlinkJsonAdapter(moshi: Moshi) : JsonAdapter<ContentElement.Hyperlink>() {
    /**
     * selectName returns a name's position in this list, so the order here must match the numbered
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("elementId", "startCFI", "endCFI", "url", "firstPageIndex", "lastPageIndex", "rects")

    private val elementIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "elementId")

    /**
     * One CFI adapter decodes both startCFI and endCFI.
     */
    private val cfiAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(), "startCFI")

    private val urlAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "url")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "firstPageIndex")

    private val rectsAdapter: JsonAdapter<List<RectF>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, RectF::class.java), emptySet(), "rects")

    override fun fromJson(reader: JsonReader): ContentElement.Hyperlink {
        reader.beginObject()
        // Fields start null so that a null after the loop means the key never appeared; a repeated
        // key overwrites its earlier value.
        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var url: String? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped, name and value together, so extra fields in the
                    // input do not fail the read.
                    reader.skipName()
                    reader.skipValue()
                }
                // elementId has no null check, so an explicit null and a missing key both leave it
                // null.
                0 -> elementId = elementIdAdapter.fromJson(reader)
                // An explicit JSON null for a required field throws at once, separately from the
                // missing-key check after the loop.
                1 -> startCFI = cfiAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("startCFI", "startCFI", reader)
                2 -> endCFI = cfiAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("endCFI", "endCFI", reader)
                3 -> url = urlAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("url", "url", reader)
                4 -> firstPageIndex = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("firstPageIndex", "firstPageIndex", reader)
                5 -> lastPageIndex = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("lastPageIndex", "lastPageIndex", reader)
                6 -> rects = rectsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("rects", "rects", reader)
            }
        }
        reader.endObject()
        // Any required field still null here was absent. Arguments are checked in order, so for
        // input lacking both url and rects the error names url.
        return ContentElement.Hyperlink(
            elementId = elementId,
            startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
            endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
            url = url ?: throw Util.missingProperty("url", "url", reader),
            firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex", reader),
            lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex", reader),
            rects = rects ?: throw Util.missingProperty("rects", "rects", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ContentElement.Hyperlink?) {
        // A null value throws instead of being written; callers that need nulls wrap the adapter
        // with nullSafe().
        val value_ = Objects.requireNonNull<ContentElement.Hyperlink>(value, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("elementId")
        elementIdAdapter.toJson(writer, value_.elementId)
        writer.name("startCFI")
        cfiAdapter.toJson(writer, value_.startCFI)
        writer.name("endCFI")
        cfiAdapter.toJson(writer, value_.endCFI)
        writer.name("url")
        urlAdapter.toJson(writer, value_.url)
        writer.name("firstPageIndex")
        intAdapter.toJson(writer, value_.firstPageIndex)
        writer.name("lastPageIndex")
        intAdapter.toJson(writer, value_.lastPageIndex)
        writer.name("rects")
        rectsAdapter.toJson(writer, value_.rects)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ContentElement.Hyperlink)"
    }
}
