package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark

class UserBookmarksSource(
    private val lifecycleOwner: LifecycleOwner
) : PagedDataSourceFactory<DictionaryBookmark>() {

    override fun createDataSource(localOnly: Boolean): UserBookmarksPage =
        UserBookmarksPage(lifecycleOwner, localOnly)

    class UserBookmarksPage(
        owner: LifecycleOwner,
        localOnly: Boolean
    ) : StorePagedDataSource<DictionaryBookmark>(owner, localOnly) {

        // Exposes the userBookmarks entry of the dictionary state as a paged list. The entry is
        // not keyed by any id, so the page needs nothing beyond its owner and the localOnly flag.
        override fun selectData(state: AppState): PageData<DictionaryBookmark> {
            // A null userBookmarks makes both the items and the count null.
            val pagedData = state.dictionary.userBookmarks
            return PageData(
                items = pagedData?.items,
                totalCount = pagedData?.totalCount
            )
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // The request is built but not dispatched to the store
            DictionaryRequests.FetchUserBookmarks(offset, limit)
        }
    }

}
