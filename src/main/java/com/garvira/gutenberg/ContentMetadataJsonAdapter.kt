/*
 * Converts ContentMetadata to and from a JSON object with seven required keys: two float page
 * dimensions, an integer page count and four lists of content elements. Reading matches each key
 * against a fixed options table and hands its value to a per-type adapter, which the constructor
 * fetches once from the shared Moshi instance. The result is only built after the whole object has
 * been consumed. Writing emits the same seven keys in a fixed order, so output from toJson is
 * accepted by fromJson.
 */
package com.garvira.gutenberg

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ContentMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<ContentMetadata>() {
    /**
     * The position of each name in this table is the index selectName returns in fromJson, so
     * reordering these strings requires renumbering the when branches there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
      "pageWidth", "pageHeight", "pageCount", "sentences", "hyperlinks", "interactives",
          "anchors")

    /**
     * One float adapter serves both pageWidth and pageHeight; the last argument only names the
     * property when Moshi reports an error.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
        emptySet(), "pageWidth")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "pageCount")

    /**
     * The list type is built with Types.newParameterizedType so that Moshi sees the element type,
     * which a plain List class would not carry at runtime.
     */
    private val sentencesAdapter: JsonAdapter<List<ContentElement.Sentence>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Sentence::class.java), emptySet(), "sentences")

    private val hyperlinksAdapter: JsonAdapter<List<ContentElement.Hyperlink>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Hyperlink::class.java), emptySet(), "hyperlinks")

    private val interactivesAdapter: JsonAdapter<List<ContentElement.Interactive>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Interactive::class.java), emptySet(), "interactives")

    private val anchorsAdapter: JsonAdapter<List<ContentElement.Anchor>> =
        moshi.adapter(Types.newParameterizedType(List::class.java,
        ContentElement.Anchor::class.java), emptySet(), "anchors")

    /**
     * Each local stays null until its key is seen. A key that appears twice keeps its last value.
     * A key with an explicit JSON null fails at once with unexpectedNull rather than being treated
     * as absent.
     */
    override fun fromJson(reader: JsonReader): ContentMetadata {
        reader.beginObject()
        var pageWidth: Float? = null
        var pageHeight: Float? = null
        var pageCount: Int? = null
        var sentences: List<ContentElement.Sentence>? = null
        var hyperlinks: List<ContentElement.Hyperlink>? = null
        var interactives: List<ContentElement.Interactive>? = null
        var anchors: List<ContentElement.Anchor>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> pageWidth = floatAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageWidth", "pageWidth", reader)
                1 -> pageHeight = floatAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageHeight", "pageHeight", reader)
                2 -> pageCount = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageCount", "pageCount", reader)
                3 -> sentences = sentencesAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("sentences", "sentences", reader)
                4 -> hyperlinks = hyperlinksAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("hyperlinks", "hyperlinks", reader)
                5 -> interactives = interactivesAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("interactives", "interactives", reader)
                6 -> anchors = anchorsAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("anchors", "anchors", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped as well, or it would be read as the next name.
                    reader.skipValue()
                }
            }
        }
        // The object is closed before the checks below, so missing keys are reported only after
        // the whole object has been read. Arguments are checked in written order, so
        // {"pageWidth":600} fails on pageHeight.
        reader.endObject()
        val _result = ContentMetadata(
            pageWidth = pageWidth ?: throw Util.missingProperty("pageWidth", "pageWidth", reader),
            pageHeight = pageHeight ?: throw Util.missingProperty("pageHeight", "pageHeight",
                    reader),
            pageCount = pageCount ?: throw Util.missingProperty("pageCount", "pageCount", reader),
            sentences = sentences ?: throw Util.missingProperty("sentences", "sentences", reader),
            hyperlinks = hyperlinks ?: throw Util.missingProperty("hyperlinks", "hyperlinks",
                    reader),
            interactives = interactives ?: throw Util.missingProperty("interactives", "interactives",
                    reader),
            anchors = anchors ?: throw Util.missingProperty("anchors", "anchors", reader)
        )
        return _result
    }

    /**
     * Null is rejected instead of being written as JSON null; nullable output needs a nullSafe
     * wrapper around this adapter.
     */
    override fun toJson(writer: JsonWriter, value_: ContentMetadata?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pageWidth")
        floatAdapter.toJson(writer, value_.pageWidth)
        writer.name("pageHeight")
        floatAdapter.toJson(writer, value_.pageHeight)
        writer.name("pageCount")
        intAdapter.toJson(writer, value_.pageCount)
        writer.name("sentences")
        sentencesAdapter.toJson(writer, value_.sentences)
        writer.name("hyperlinks")
        hyperlinksAdapter.toJson(writer, value_.hyperlinks)
        writer.name("interactives")
        interactivesAdapter.toJson(writer, value_.interactives)
        writer.name("anchors")
        anchorsAdapter.toJson(writer, value_.anchors)
        writer.endObject()
    }

    /**
     * The capacity 37 is the exact length of the built text: a 21-character prefix, the
     * 15-character type name and the closing parenthesis.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("ContentMetadata").append(')')
    }
}
