/*
 * Pages the bookmarks of one form from bookmarks state. When more are needed, it dispatches
 * FetchFromForm with the reading context.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Bookmark
import com.garvira.android.models.ReadingContext

class FormBookmarksLoader(lifecycleOwner: LifecycleOwner,
                          localOnly: Boolean,
                          private val formId: String?,
                          private val context: ReadingContext?)
    : PagedDataSource<Bookmark>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<Bookmark> {
        // The lookup uses formId as given, even when it is null.
        val data = state.bookmarks.formBookmarks[formId]
        return Page(data?.items, data?.totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        // A null formId skips the dispatch. The context may stay null and is passed through as it
        // is.
        formId?.let {
            store.dispatch(BookmarksRequests.FetchFromForm(formId, context, offset, count))
        }
    }

}
