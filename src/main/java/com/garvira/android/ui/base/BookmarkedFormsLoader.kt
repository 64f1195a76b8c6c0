/*
 * Supplies pages of bookmarked form ids. selectData reads the bookmarked-forms slice of AppState,
 * and fetchPage dispatches a request for a range of it.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.BookmarkedForm

class BookmarkedFormsLoader(lifecycleOwner: LifecycleOwner,
                            localOnly: Boolean)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        // Each item is reduced to its formId, so the page holds ids only. A null item list stays
        // null rather than becoming empty.
        val items = state.bookmarks.bookmarkedForms.items?.map(BookmarkedForm::formId)
        return Page(items, state.bookmarks.bookmarkedForms.totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        store.dispatch(BookmarksRequests.FetchBookmarkedForms(offset, count))
    }

}
