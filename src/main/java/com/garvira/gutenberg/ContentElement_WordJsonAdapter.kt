package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonAdapter as h_2
import com.squareup.moshi.JsonReader as m_2
import com.squareup.moshi.JsonWriter as r_2
import com.squareup.moshi.Moshi as u_2
import com.squareup.moshi.Types as y_2

internal class ContentElement_WordJsonAdapter(
    moshi: u_2,
) : h_2<ContentElement.Word>() {
    private val options: m_2.a_2 =
        m_2.a_2.a(
            "elementId",
            "startCFI",
            "endCFI",
            "firstPageIndex",
            "lastPageIndex",
            "rects",
        )
    private val elementIdAdapter: h_2<String> =
        moshi.f(
            String::class.java,
            emptySet(),
            "elementId",
        )
    private val cfiAdapter: h_2<CFI> =
        moshi.f(
            CFI::class.java,
            emptySet(),
            "startCFI",
        )
    private val intAdapter: h_2<Int> =
        moshi.f(
            Int::class.javaPrimitiveType!!,
            emptySet(),
            "firstPageIndex",
        )
    private val rectListAdapter: h_2<List<RectF>> =
        moshi.f(
            y_2.j(
                List::class.java,
                RectF::class.java,
            ),
            emptySet(),
            "rects",
        )

    override fun a(reader: m_2): ContentElement.Word {
        reader.b()

        var elementId: String? = null
        var startCFI: CFI? = null
        var endCFI: CFI? = null
        var firstPageIndex: Int? = null
        var lastPageIndex: Int? = null
        var rects: List<RectF>? = null
        while (reader.e()) {
            // Positions here follow the order of names in options, so adding or reordering a name
            // there shifts every branch below it.
            when (reader.u(options)) {
                -1 -> {
                    // Unknown names are skipped together with their values, so extra keys in the
                    // input are ignored instead of failing.
                    reader.w()
                    reader.x()
                }

                // Only elementId may be absent or an explicit null; it is passed through as null.
                0 -> elementId = elementIdAdapter.a(reader)
                // An explicit null for a required field fails here with the field name, before the
                // missing-field check at the end is reached.
                1 ->
                    startCFI =
                        cfiAdapter.a(reader)
                            ?: throw d8.b_2.w(
                                "startCFI",
                                "startCFI",
                                reader,
                            )
                2 ->
                    endCFI =
                        cfiAdapter.a(reader)
                            ?: throw d8.b_2.w(
                                "endCFI",
                                "endCFI",
                                reader,
                            )
                3 ->
                    firstPageIndex =
                        intAdapter.a(reader)
                            ?: throw d8.b_2.w(
                                "firstPageIndex",
                                "firstPageIndex",
                                reader,
                            )
                4 ->
                    lastPageIndex =
                        intAdapter.a(reader)
                            ?: throw d8.b_2.w(
                                "lastPageIndex",
                                "lastPageIndex",
                                reader,
                            )
                5 ->
                    rects =
                        rectListAdapter.a(reader)
                            ?: throw d8.b_2.w(
                                "rects",
                                "rects",
                                reader,
                            )
            }
        }
        // The closing brace must be consumed before building, so a truncated object fails as
        // malformed input rather than as a missing field.
        reader.d()
        // Required fields that never appeared fail here; if a key repeats, the last value read
        // wins.
        return ContentElement.Word(
            elementId = elementId,
            startCFI =
                startCFI
                    ?: throw d8.b_2.o(
                        "startCFI",
                        "startCFI",
                        reader,
                    ),
            endCFI =
                endCFI
                    ?: throw d8.b_2.o(
                        "endCFI",
                        "endCFI",
                        reader,
                    ),
            firstPageIndex =
                firstPageIndex
                    ?: throw d8.b_2.o(
                        "firstPageIndex",
                        "firstPageIndex",
                        reader,
                    ),
            lastPageIndex =
                lastPageIndex
                    ?: throw d8.b_2.o(
                        "lastPageIndex",
                        "lastPageIndex",
                        reader,
                    ),
            rects =
                rects
                    ?: throw d8.b_2.o(
                        "rects",
                        "rects",
                        reader,
                    ),
        )
    }

    override fun f(
        writer: r_2,
        value_: ContentElement.Word?,
    ) {
        // This adapter rejects null; nullable values need a null-safe wrapper around it.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is always written, including a null elementId, so writing and reading back
        // yields the same Word.
        writer.b()
        writer.g("elementId")
        elementIdAdapter.f(writer, value_.elementId)
        writer.g("startCFI")
        cfiAdapter.f(writer, value_.startCFI)
        writer.g("endCFI")
        cfiAdapter.f(writer, value_.endCFI)
        writer.g("firstPageIndex")
        intAdapter.f(writer, value_.firstPageIndex)
        writer.g("lastPageIndex")
        intAdapter.f(writer, value_.lastPageIndex)
        writer.g("rects")
        rectListAdapter.f(writer, value_.rects)
        writer.e()
    }

    override fun toString(): String =
        java.lang.StringBuilder(41)
            .append("GeneratedJsonAdapter")
            .append('(')
            .append("ContentElement.Word")
            .append(')')
            .toString()
}
