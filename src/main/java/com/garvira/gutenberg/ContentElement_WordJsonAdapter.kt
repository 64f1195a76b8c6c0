/*
 * Converts ContentElement.Word values to and from JSON objects through Moshi, handing each field
 * to a child adapter built once in the constructor. Reading collects values into nullable locals
 * and builds the Word only after the closing brace. Because of that, keys may come in any order
 * and unknown keys are ignored. Writing emits all six keys in one fixed order. The CFI adapter
 * serves both CFI fields and the Int adapter serves both page indexes.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ContentElement_WordJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<ContentElement.Word>() {
    /**
     * The position of each name here is the index that selectName returns, so the branches 0 to 5
     * in fromJson depend on this exact order.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "elementId",
            "startCFI",
            "endCFI",
            "firstPageIndex",
            "lastPageIndex",
            "rects",
        )
    private val elementIdAdapter: JsonAdapter<String> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "elementId",
        )
    private val cfiAdapter: JsonAdapter<CFI> =
        moshi.adapter(
            CFI::class.java,
            emptySet(),
            "startCFI",
        )
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(
            Int::class.javaPrimitiveType!!,
            emptySet(),
            "firstPageIndex",
        )
    /**
     * Parameterized as List of RectF so Moshi resolves an adapter for the RectF elements; the same
     * instance is used for reading and writing.
     */
    private val rectListAdapter: JsonAdapter<List<RectF>> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                RectF::class.java,
            ),
            emptySet(),
            "rects",
        )

    /**
     * Required fields fail in two ways: a key present with a JSON null throws unexpectedNull at
     * once, while a key never seen throws missingProperty only after endObject. A repeated key
     * overwrites its local, so the last value wins.
     */
    override fun fromJson(reader: JsonReader): ContentElement.Word {
        reader.beginObject()

        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Both the name and its value must be consumed, or the next hasNext and
                    // selectName would land in the middle of the skipped value.
                    reader.skipName()
                    reader.skipValue()
                }

                // This is the only field without a null check, so a JSON null or an absent key
                // both leave elementId null in the result.
                0 -> elementId = elementIdAdapter.fromJson(reader)
                1 ->
                    startCFI =
                        cfiAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "startCFI",
                                "startCFI",
                                reader,
                            )
                2 ->
                    endCFI =
                        cfiAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "endCFI",
                                "endCFI",
                                reader,
                            )
                3 ->
                    firstPageIndex =
                        intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "firstPageIndex",
                                "firstPageIndex",
                                reader,
                            )
                4 ->
                    lastPageIndex =
                        intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "lastPageIndex",
                                "lastPageIndex",
                                reader,
                            )
                5 ->
                    rects =
                        rectListAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "rects",
                                "rects",
                                reader,
                            )
            }
        }
        reader.endObject()
        // The arguments are evaluated in the order written. For example, an object holding only
        // elementId and startCFI gets through the loop and then throws missingProperty for endCFI,
        // the first required field still null.
        return ContentElement.Word(
            elementId = elementId,
            startCFI =
                startCFI
                    ?: throw Util.missingProperty(
                        "startCFI",
                        "startCFI",
                        reader,
                    ),
            endCFI =
                endCFI
                    ?: throw Util.missingProperty(
                        "endCFI",
                        "endCFI",
                        reader,
                    ),
            firstPageIndex =
                firstPageIndex
                    ?: throw Util.missingProperty(
                        "firstPageIndex",
                        "firstPageIndex",
                        reader,
                    ),
            lastPageIndex =
                lastPageIndex
                    ?: throw Util.missingProperty(
                        "lastPageIndex",
                        "lastPageIndex",
                        reader,
                    ),
            rects =
                rects
                    ?: throw Util.missingProperty(
                        "rects",
                        "rects",
                        reader,
                    ),
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value_: ContentElement.Word?,
    ) {
        // The check comes before beginObject, so a null value throws without leaving a partly
        // written object in the writer.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All six keys are written for every Word, in the same order as options, so the output of
        // toJson can be read back by fromJson.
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
        rectListAdapter.toJson(writer, value_.rects)
        writer.endObject()
    }

    /**
     * A capacity of 41 is the exact length of the result: 20 characters for GeneratedJsonAdapter,
     * 2 parentheses and 19 for ContentElement.Word.
     */
    override fun toString(): String =
        java.lang.StringBuilder(41)
            .append("GeneratedJsonAdapter")
            .append('(')
            .append("ContentElement.Word")
            .append(')')
            .toString()
}
