/*
 * Builds paged sources of reader ids for a form whose id may be null. Each source reads the reader
 * list and reader count for that id from the form state, wrapping the count as RelativeCount.eq.
 * It fetches more pages only when the id is present.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

/**
 * Factory to create a {@link PagedDataSource} just for readers.
 */
class ReadersSourceFactory(private val lifecycleOwner: LifecycleOwner,
                           private val formId: String?) : PagedSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): ReadersSource {
        return ReadersSource(lifecycleOwner, localOnly, formId)
    }

    class ReadersSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean,
                        private val formId: String?)
        : PagedDataSource<String>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<String> {
            // The lookups use formId even when it is null; a missing count stays null instead of
            // being wrapped.
            return PagedDataSource.Page(
                    state.forms.readers[formId],
                    state.forms.readersCount[formId]?.let { RelativeCount.eq(it) })
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // A null formId dispatches nothing. Otherwise limit is passed before offset, so a page
            // at offset 30 with limit 15 is FetchReaders(id, 15, 30).
            formId?.let { id ->
                store.dispatch(FormsRequests.FetchReaders(id, limit, offset))
            }
        }

    }

}
