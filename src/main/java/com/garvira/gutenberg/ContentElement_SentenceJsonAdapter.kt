/*
 * Reads and writes ContentElement.Sentence as a JSON object through Moshi, adding sentenceId and
 * an optional text to the fields the other element adapters handle. fromJson collects values key
 * by key and records in a bit mask whether text was seen. When text was seen, the primary
 * constructor is called directly. Otherwise a constructor looked up by reflection, and cached in a
 * volatile field, is called with the mask so that text takes its declared default. toJson writes
 * all eight keys in a fixed order.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Objects

class ContentElement_SentenceJsonAdapter(moshi: Moshi) : JsonAdapter<ContentElement.Sentence>() {
    private val options: JsonReader.Options = JsonReader.Options.of("elementId", "startCFI", "endCFI", "sentenceId", "firstPageIndex", "lastPageIndex", "rects", "text")

    private val elementIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "elementId")

    private val cfiAdapter: JsonAdapter<CFI> = moshi.adapter(CFI::class.java, emptySet(), "startCFI")

    /**
     * One primitive int adapter serves sentenceId and both page indexes.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "sentenceId")

    private val rectsAdapter: JsonAdapter<List<RectF>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, RectF::class.java), emptySet(), "rects")

    @Volatile
    private var constructor: Constructor<ContentElement.Sentence>? = null

    override fun fromJson(reader: JsonReader): ContentElement.Sentence {
        reader.beginObject()
        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var sentenceId: Int? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null
        var text: String? = null
        // Each bit of mask0 stands for one constructor parameter, and a set bit means take the
        // default. It starts as -1, with all bits set, and only bit 7 (0x80), for text, the eighth
        // parameter, is ever cleared.
        var mask0 = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> elementId = elementIdAdapter.fromJson(reader)
                1 -> startCFI = cfiAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("startCFI", "startCFI", reader)
                2 -> endCFI = cfiAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("endCFI", "endCFI", reader)
                3 -> sentenceId = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("sentenceId", "sentenceId", reader)
                4 -> firstPageIndex = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("firstPageIndex", "firstPageIndex", reader)
                5 -> lastPageIndex = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("lastPageIndex", "lastPageIndex", reader)
                6 -> rects = rectsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("rects", "rects", reader)
                7 -> {
                    // text reuses the String adapter and has no null check, so an explicit null
                    // counts as present and passes null rather than the default.
                    text = elementIdAdapter.fromJson(reader)
                    // Example: -1 and 0x80.inv() gives 0xFFFFFF7F, which equals 0x80.inv(), the
                    // value the test below looks for.
                    mask0 = mask0 and 0x80.inv()
                }
            }
        }
        reader.endObject()
        // "text" was present, so its default value is not needed
        if (mask0 == 0x80.inv()) {
            // Required fields missing at this point throw a missing-property error naming the
            // first absent one in parameter order.
            return ContentElement.Sentence(
                elementId = elementId,
                startCFI = startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
                endCFI = endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
                sentenceId = sentenceId ?: throw Util.missingProperty("sentenceId", "sentenceId", reader),
                firstPageIndex = firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex", reader),
                lastPageIndex = lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex", reader),
                rects = rects ?: throw Util.missingProperty("rects", "rects", reader),
                text = text
            )
        }
        // Synthetic defaults constructor: the mask tells Kotlin which parameters take their default value
        var localConstructor = constructor
        // The lookup runs only until the first success; later calls reuse the cached constructor.
        if (localConstructor == null) {
            // The signature is the eight declared parameters followed by an int mask and the
            // marker type. It must match Sentence's synthetic constructor exactly, or
            // getDeclaredConstructor throws NoSuchMethodException.
            localConstructor = ContentElement.Sentence::class.java.getDeclaredConstructor(
                String::class.java,
                CFI::class.java,
                CFI::class.java,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                List::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            )
            constructor = localConstructor
        }
        // Example: with text absent, mask0 is still -1, so bit 7 is set and Sentence supplies
        // text's default in place of the null passed for it. The final null fills the marker slot.
        return localConstructor!!.newInstance(
            elementId,
            startCFI ?: throw Util.missingProperty("startCFI", "startCFI", reader),
            endCFI ?: throw Util.missingProperty("endCFI", "endCFI", reader),
            sentenceId ?: throw Util.missingProperty("sentenceId", "sentenceId", reader),
            firstPageIndex ?: throw Util.missingProperty("firstPageIndex", "firstPageIndex", reader),
            lastPageIndex ?: throw Util.missingProperty("lastPageIndex", "lastPageIndex", reader),
            rects ?: throw Util.missingProperty("rects", "rects", reader),
            text,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: ContentElement.Sentence?) {
        // A null Sentence throws rather than being written; nullable use requires nullSafe().
        val value_ = Objects.requireNonNull<ContentElement.Sentence>(value, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("elementId")
        elementIdAdapter.toJson(writer, value_.elementId)
        writer.name("startCFI")
        cfiAdapter.toJson(writer, value_.startCFI)
        writer.name("endCFI")
        cfiAdapter.toJson(writer, value_.endCFI)
        writer.name("sentenceId")
        intAdapter.toJson(writer, value_.sentenceId)
        writer.name("firstPageIndex")
        intAdapter.toJson(writer, value_.firstPageIndex)
        writer.name("lastPageIndex")
        intAdapter.toJson(writer, value_.lastPageIndex)
        writer.name("rects")
        rectsAdapter.toJson(writer, value_.rects)
        writer.name("text")
        // text is written even when null, through the same String adapter used for elementId.
        elementIdAdapter.toJson(writer, value_.text)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ContentElement.Sentence)"
    }
}
