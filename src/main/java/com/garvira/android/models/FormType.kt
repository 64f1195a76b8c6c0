/*
 * Enumerates form formats, each with a lowercase serialized name that its nested adapter uses for
 * Gson.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter

@com.google.gson.annotations.JsonAdapter(FormType.JsonAdapter::class)
enum class FormType {
    EPUB, PDF, AUDIO, UNKNOWN;

    val serializedName: String
        get() = when(this) {
            EPUB -> "epub"
            PDF -> "pdf"
            AUDIO -> "audio"
            UNKNOWN -> "unknown"
        }

    /**
     * Passes every constant, UNKNOWN as the fallback argument and serializedName as the key to
     * EnumJsonAdapter.
     */
    class JsonAdapter: EnumJsonAdapter<FormType>(
        values(),
        UNKNOWN,
        FormType::serializedName
    )
}
