/*
 * Pages the footer form ids of one bookstore. Two explore-state maps keyed by storeId supply the
 * ids and the total, and fetchPage requests further ranges for that store.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class BookstoreFooterLoader(lifecycleOwner: LifecycleOwner,
                            localOnly: Boolean,
                            private val storeId: String)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        val items = state.explore.storeFooterFormIdsMap[storeId]
        val count = state.explore.storeTotalFooterFormCountMap[storeId]
        // A missing count gives a null total. A stored count is narrowed with toInt() and wrapped
        // as RelativeCount.eq.
        return Page(items, count?.toInt()?.let { RelativeCount.eq(it) })
    }

    override fun fetchPage(offset: Int, count: Int) {
        store.dispatch(ExploreAction.FetchBookstoreFooterForms(storeId, offset, count))
    }

}
