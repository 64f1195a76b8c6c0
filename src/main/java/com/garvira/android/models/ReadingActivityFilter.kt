/*
 * Describes filters on reading activity: a fixed set of activity Types, plus color and
 * annotation-kind filters.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

sealed class ReadingActivityFilter {

    /**
     * JSON turns a type string back into the matching singleton through TypeAdapter.
     */
    @JsonAdapter(TypeAdapter::class)
    sealed class Type private constructor(val type: String) {

        /**
         * This repeats the strings passed to each constructor. A new Type must be added here, to
         * the object list and to TypeAdapter.
         */
        val serializedName get() = when (this) {
            Annotations -> "annotations"
            Highlights -> "highlights"
            Reactions -> "reactions"
            ReadAlouds -> "readalouds"
        }

        object Reactions : Type("reactions")
        object Annotations : Type("annotations")
        object ReadAlouds : Type("readalouds")
        object Highlights : Type("highlights")
    }

    private object TypeAdapter : DiscriminatedTypeAdapter<Type>() {
        /**
         * Strings are compared against each object's type field. Any unmatched string throws
         * IllegalStateException with no message.
         */
        override fun readObject(jsonObject: JsonObject, type: String) = when (type) {
            Type.Reactions.type -> Type.Reactions
            Type.Annotations.type -> Type.Annotations
            Type.ReadAlouds.type -> Type.ReadAlouds
            Type.Highlights.type -> Type.Highlights
            else -> throw IllegalStateException()
        }
    }

    data class Color(val value: String, val name: String) : ReadingActivityFilter()
    data class AnnotationKind(val value: String, val name: String) : ReadingActivityFilter()
}
