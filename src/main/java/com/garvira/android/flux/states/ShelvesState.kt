/*
 * Immutable rekotlin state for shelves, with every map empty by default. Shelf values are stored
 * only in objects, while the other maps hold paged strings, per-slug privacy or sorting keys.
 */
package com.garvira.android.flux.states

import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Shelf
import org.rekotlin.StateType

data class ShelvesState(
        val objects: Map<String, Shelf> = emptyMap(),
        val slugUserShelves: Map<String, Map<Shelf.Slug, PagedData<String>>> = emptyMap(),
        val privacyForDefaultShelves: Map<Shelf.Slug, PrivacyValue> = emptyMap(),
        val customUserShelves: Map<String, PagedData<String>> = emptyMap(),
        val formIdsInShelf: Map<String, PagedData<String>> = emptyMap(),
        val lastModifiedShelves: Map<String, PagedData<String>> = emptyMap(),
        val sortingShelfParams: Map<String, ShelvesRequests.SortingShelvesKey?> = emptyMap()
) : StateType
