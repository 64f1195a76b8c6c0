/*
 * Nested ReKotlin action types carrying shelf payloads; the outer class only namespaces them.
 */
package com.garvira.android.flux.actions

import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Shelf
import org.rekotlin.Action

class ShelvesAction {
    data class SetShelf(val response: Shelf) : Action
    /**
     * Slug-keyed relative counts and custom-shelf counts keyed by string travel together under one
     * id.
     */
    data class SetFormsCountForShelves(
            val id: String,
            val slugShelfCounts: Map<Shelf.Slug, RelativeCount>,
            val countsForCustomShelves: Map<String, Int>) : Action

    /**
     * Count may be null.
     */
    data class SetFormsCountForAllShelf(val userId: String, val count: Int?) : Action

    data class SetShelfFilter(val shelfId: String, val sortingKey: ShelvesRequests.SortingShelvesKey) : Action

}
