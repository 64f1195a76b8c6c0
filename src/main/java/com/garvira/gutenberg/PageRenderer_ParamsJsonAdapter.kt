/*
 * Converts PageRenderer.Params to and from JSON; pageIndex is required and the other three
 * properties have Kotlin defaults. While reading, a bit mask records which of the defaulted
 * properties appeared. If all three did, the data class constructor is called directly. Otherwise
 * the synthetic defaults constructor is looked up by reflection and cached in constructorRef, then
 * called with the mask so that it fills in the defaults for absent keys. Writing always emits all
 * four keys, whether or not their values equal the defaults.
 */
package com.garvira.gutenberg

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class PageRenderer_ParamsJsonAdapter(moshi: Moshi) : JsonAdapter<PageRenderer.Params>() {
    private val options: JsonReader.Options = JsonReader.Options.of("pageIndex",
        "selectionStartCFI", "selectionEndCFI", "reloadImages")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "pageIndex")

    /**
     * One CFI adapter serves both selection properties; unlike the other keys, a JSON null here is
     * stored rather than rejected.
     */
    private val cfiAdapter: JsonAdapter<CFI?> = moshi.adapter(CFI::class.java, emptySet(),
        "selectionStartCFI")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "reloadImages")

    @Volatile
    private var constructorRef: Constructor<PageRenderer.Params>? = null

    override fun fromJson(reader: JsonReader): PageRenderer.Params {
        reader.beginObject()
        var pageIndex: Int? = null
        var selectionStartCFI: CFI? = null
        var selectionEndCFI: CFI? = null
        // Starts non-null so that it can fill the primitive boolean slot of the defaults
        // constructor when the key is absent; the set mask bit then makes that constructor use the
        // declared default.
        var reloadImages: Boolean? = false
        // All bits set means every parameter takes its default. Reading a defaulted key clears its
        // bit: bit 1 for selectionStartCFI, bit 2 for selectionEndCFI and bit 3 for reloadImages,
        // matching their parameter positions.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> pageIndex = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("pageIndex", "pageIndex", reader)
                1 -> {
                    selectionStartCFI = cfiAdapter.fromJson(reader)
                    // The bit is cleared even when the value read is null, so an explicit null is
                    // kept as given instead of being replaced by the default.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    selectionEndCFI = cfiAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    reloadImages = booleanAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("reloadImages", "reloadImages", reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffff1 is -1 with bits 1, 2 and 3 cleared, meaning all three defaulted keys were
        // present; bit 0 for pageIndex is never cleared. For example,
        // {"pageIndex":3,"reloadImages":true} leaves 0xfffffff9 and takes the reflective path,
        // where bits 1 and 2 make both CFIs use their defaults.
        return if (mask0 == 0xfffffff1.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            PageRenderer.Params(
                pageIndex = pageIndex ?: throw Util.missingProperty("pageIndex", "pageIndex",
                        reader),
                selectionStartCFI = selectionStartCFI,
                selectionEndCFI = selectionEndCFI,
                reloadImages = reloadImages!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor = this.constructorRef ?:
                PageRenderer.Params::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
                    CFI::class.java, CFI::class.java, Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                        this.constructorRef = it
                    }
            // mask0 fills the Int slot after the four properties, and the trailing null fills the
            // marker parameter that only distinguishes this constructor's signature.
            localConstructor.newInstance(
                pageIndex ?: throw Util.missingProperty("pageIndex", "pageIndex", reader),
                selectionStartCFI,
                selectionEndCFI,
                reloadImages,
                mask0,
                /*DefaultConstructorMarker*/null
            )
        }
    }

    /**
     * Null is rejected rather than written.
     */
    override fun toJson(writer: JsonWriter, value: PageRenderer.Params?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("pageIndex")
        intAdapter.toJson(writer, value.pageIndex)
        writer.name("selectionStartCFI")
        cfiAdapter.toJson(writer, value.selectionStartCFI)
        writer.name("selectionEndCFI")
        cfiAdapter.toJson(writer, value.selectionEndCFI)
        writer.name("reloadImages")
        booleanAdapter.toJson(writer, value.reloadImages)
        writer.endObject()
    }

    /**
     * The capacity 41 is the 21-character prefix, the 19-character type name and one closing
     * parenthesis.
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("PageRenderer.Params").append(')')
    }
}
