/*
 * Builds paged sources of reading activity for one set of parameters. The params object is the
 * lookup key into the reading activity state and is sent unchanged in each fetch action. Unlike
 * sources with a separately stored total, this count is simply the size of the list already held.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.ReadingActivityRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.RelativeCount

/**
 * Factory to create a {@link PagedDataSource} just for reading activity.
 */
class ReadingActivitySourceFactory(private val lifecycleOwner: LifecycleOwner,
                                   private val params: ReadingActivityParams)
    : PagedSourceFactory<ReadingActivity>() {

    /**
     * Each call returns a new ReadingActivitySource2 bound to the same params.
     */
    override fun createDataSource(localOnly: Boolean): ReadingActivitySource2 {
        return ReadingActivitySource2(lifecycleOwner, localOnly, params)
    }

    class ReadingActivitySource2(lifecycleOwner: LifecycleOwner, localOnly: Boolean,
                                 private val params: ReadingActivityParams)
        : PagedDataSource<ReadingActivity>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<ReadingActivity> {
            // The same map entry is read twice. With 25 activities held, the page gets those 25
            // items and RelativeCount.eq(25); with no entry, both are null.
            return PagedDataSource.Page(
                    state.readingActivities.readingActivities[params],
                    state.readingActivities.readingActivities[params]?.let { RelativeCount.eq(it.size) })
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset comes before limit in this action.
            store.dispatch(ReadingActivityRequests.Fetch(params, offset, limit))
        }

    }

}
