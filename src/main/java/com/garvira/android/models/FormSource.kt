/*
 * Sealed hierarchy of form sources, each tagged with a type string; Gson decodes them through
 * FormSourceAdapter.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(FormSourceAdapter::class)
sealed class FormSource(private val type: String) {

    object Unknown : FormSource("unknown")

    data class Status(val status: String) : FormSource("status") {
        /**
         * Matches status against Slug constant names; valueOf throws IllegalArgumentException when
         * none matches.
         */
        val shelfSlug: com.garvira.android.models.Shelf.Slug
            get() = com.garvira.android.models.Shelf.Slug.valueOf(status)
    }
    data class Shelf(@SerializedName("shelf") val shelfId: String) : FormSource("shelf")
    data class SemiShelf(@SerializedName("shelf") val shelfName: String) : FormSource("semi-shelf") {
        /**
         * Matches shelfName against each Slug's value, not its name; first throws
         * NoSuchElementException if none matches.
         */
        val shelfSlug: com.garvira.android.models.Shelf.Slug
            get() = com.garvira.android.models.Shelf.Slug.values().first { it.value == shelfName }
    }
}
