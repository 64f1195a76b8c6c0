/*
 * Pages through the form ids on one shelf, reading both the list and the total from the single
 * formIdsInShelf entry for that shelf. A shelf-forms request is dispatched for each window.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState

class ShelfFormsSource(
        private val lifecycleOwner: LifecycleOwner,
        private val shelfId: String
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): ShelfFormsPage =
            ShelfFormsPage(lifecycleOwner, localOnly, shelfId)

    class ShelfFormsPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val shelfId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // Both fields come from the same entry, so they are null together when the shelf has none.
        override fun selectData(state: AppState): PageData<String> = PageData(
                items = state.shelves.formIdsInShelf[shelfId]?.items,
                totalCount = state.shelves.formIdsInShelf[shelfId]?.totalCount
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Unlike the group sources, this request takes limit before offset.
            store.dispatch(ShelvesRequests.GetShelfForms(shelfId, limit, offset))
        }
    }

}
