/*
 * Models sidebar sections read from JSON as Simple, Authors or Unknown. The companion Adapter, a
 * DiscriminatedTypeAdapter, passes readObject each object with its type string, and readObject
 * maps it onto the matching subclass with a fresh Gson. Targets inside Simple items go through
 * BookstoreTarget's own adapter.
 */
package com.garvira.android.models

import com.garvira.android.extensions.DiscriminatedTypeAdapter
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

@JsonAdapter(BookstoreSidebarSection.Adapter::class)
sealed class BookstoreSidebarSection(
    private val type: String,
    @SerializedName("collapse")
    val collapseIndex: Int? = null
) {
    abstract val title: String

    data class Simple(
        override val title: String,
        val items: List<Item>
    ) : BookstoreSidebarSection("simple") {
        data class Item(
            val title: String,
            val target: BookstoreTarget
        )
    }

    data class Authors(
        override val title: String,
        @SerializedName("authors")
        val authorIds: List<String>
    ) : BookstoreSidebarSection("authors")

    data class Unknown(override val title: String = "") : BookstoreSidebarSection("unknown")

    companion object Adapter : DiscriminatedTypeAdapter<BookstoreSidebarSection>() {
        /**
         * An unrecognised type yields an Unknown with an empty title, discarding the object's
         * fields, rather than throwing.
         */
        override fun readObject(jsonObject: JsonObject, type: String): BookstoreSidebarSection {
            return when (type) {
                "simple" -> Gson().fromJson(jsonObject, Simple::class.java)
                "authors" -> Gson().fromJson(jsonObject, Authors::class.java)
                else -> Unknown()
            }
        }
    }
}
