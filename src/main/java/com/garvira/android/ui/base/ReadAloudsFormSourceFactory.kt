/*
 * Builds paged sources of read aloud ids for one form, read under one reading context and sorted
 * by one key. Each source combines these three values into a FormKey and reads the items and total
 * count stored under it. It fetches further pages by dispatching an action carrying the same three
 * values. All three are fixed per factory, so another sort key or context needs a new factory.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReadAloudsState
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingContext

/**
 * A {@link PagedDataSource} factory for read aloud ids associated with a form.
 */
class ReadAloudsFormSourceFactory(private val lifecycleOwner: LifecycleOwner,
                                  private val formId: String,
                                  private val readingContext: ReadingContext,
                                  private val sortKey: ReadAloudSortKey
)
    : PagedSourceFactory<String>() {

    /**
     * Each call builds a fresh source with the same form, context and sort key.
     */
    override fun createDataSource(localOnly: Boolean): ReadAloudsFormSource {
        return ReadAloudsFormSource(
                lifecycleOwner, localOnly, formId, readingContext, sortKey)
    }

    class ReadAloudsFormSource(lifecycleOwner: LifecycleOwner, localOnly: Boolean,
                               private val formId: String,
                               private val readingContext: ReadingContext,
                               private val sortKey: ReadAloudSortKey)
        : PagedDataSource<String>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<String> {
            // The key is rebuilt on every call from the same three fields that fetchPage sends, so
            // lookup and fetch always name the same list.
            val key = ReadAloudsState.FormKey(formId, readingContext, sortKey)
            // A missing entry leaves data null, so both the items and the count in the page are
            // null.
            val data = state.readAlouds.forForm[key]
            return PagedDataSource.Page(
                    data?.items,
                    data?.totalCount)
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset and limit go last, after the three values that identify the list.
            store.dispatch(
                    ReadAloudsRequests.FetchForForm(
                            formId, readingContext, sortKey, offset, limit))
        }

    }

}
