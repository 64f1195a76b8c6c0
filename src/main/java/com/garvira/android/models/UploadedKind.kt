/*
 * Lists the kinds of uploaded item with their JSON strings. Gson reads and writes them through an
 * EnumJsonAdapter that is given all constants, UNKNOWN as the default, and serializedName as the
 * string for each one.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import com.google.gson.annotations.JsonAdapter

@JsonAdapter(UploadedKind.JsonAdapter::class)
enum class UploadedKind {
    ARTICLE, EPUB, UNKNOWN;

    val serializedName: String
        get() {
            // The when is exhaustive with no else, so a new constant must get its string here.
            return when (this) {
                ARTICLE -> "article"
                EPUB -> "epub"
                UNKNOWN -> "unknown"
            }
        }

    class JsonAdapter : EnumJsonAdapter<UploadedKind>(values(), UNKNOWN, UploadedKind::serializedName)
}
