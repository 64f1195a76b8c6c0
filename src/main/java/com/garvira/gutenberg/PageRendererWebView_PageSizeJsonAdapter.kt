/*
 * Reads and writes PageRendererWebView.PageSize as a JSON object with two required float keys,
 * pageWidth and pageHeight. Unknown keys are skipped. An explicit null fails as soon as it is
 * read, while an absent key fails only after the object has been closed.
 */
package com.garvira.gutenberg

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PageRendererWebView_PageSizeJsonAdapter(moshi: Moshi) : JsonAdapter<PageRendererWebView.PageSize>() {
    private val options: JsonReader.Options = JsonReader.Options.of("pageWidth", "pageHeight")

    /**
     * A single float adapter, fetched once from Moshi, serves both dimensions.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
        emptySet(), "pageWidth")

    override fun fromJson(reader: JsonReader): PageRendererWebView.PageSize {
        reader.beginObject()
        var pageWidth: Float? = null
        var pageHeight: Float? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> pageWidth = floatAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageWidth", "pageWidth", reader)
                1 -> pageHeight = floatAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageHeight", "pageHeight", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value too keeps the reader positioned on the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // pageWidth is checked first, so an empty object {} is reported as missing pageWidth.
        val _result = PageRendererWebView.PageSize(
            pageWidth = pageWidth ?: throw Util.missingProperty("pageWidth", "pageWidth", reader),
            pageHeight = pageHeight ?: throw Util.missingProperty("pageHeight", "pageHeight",
                    reader)
        )
        return _result
    }

    override fun toJson(writer: JsonWriter, value_: PageRendererWebView.PageSize?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pageWidth")
        floatAdapter.toJson(writer, value_.pageWidth)
        writer.name("pageHeight")
        floatAdapter.toJson(writer, value_.pageHeight)
        writer.endObject()
    }

    /**
     * The capacity 50 is 21 characters of prefix, 28 of type name and one closing parenthesis.
     */
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("PageRendererWebView.PageSize").append(')')
    }
}
