/*
 * Refers to a store by id or by slug, with Unknown as the fallback.
 */
package com.garvira.android.flux.states

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(StoreRefTypeAdapter::class)
sealed class StoreRef(private val kind: String) {
    data class Id(val storeId: String) : StoreRef("id")
    data class Slug(val storeSlug: String) : StoreRef("slug")
    object Unknown : StoreRef("unknown")
}
