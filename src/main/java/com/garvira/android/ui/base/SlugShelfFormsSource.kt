/*
 * Pages through the form ids of a user's shelf chosen by a Shelf.Slug rather than a shelf id.
 * State holds these in a map per user, then per slug, and each fetch builds its request through
 * FetchSlugShelfFormsRequest.build.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Shelf

class SlugShelfFormsSource(
        private val lifecycleOwner: LifecycleOwner,
        private val userId: String,
        private val slug: Shelf.Slug
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): SlugShelfFormsPage =
            SlugShelfFormsPage(lifecycleOwner, localOnly, userId, slug)

    class SlugShelfFormsPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val userId: String,
            private val slug: Shelf.Slug
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // Both fields are null when the user has no entry, or when that user's entry has nothing
        // for this slug.
        override fun selectData(state: AppState): PageData<String> = PageData(
                items = state.shelves.slugUserShelves[userId]?.get(slug)?.items,
                totalCount = state.shelves.slugUserShelves[userId]?.get(slug)?.totalCount
        )

        override fun fetchPage(offset: Int, limit: Int) {
            store.dispatch(ShelvesRequests.FetchSlugShelfFormsRequest.build(userId, slug, offset, limit))
        }
    }

}
