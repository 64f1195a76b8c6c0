/*
 * Builds paged sources of the current notification requests. Each source reads the request list
 * and stored count straight from the notification state, with no key. It fetches further pages by
 * dispatching a notification request fetch with the given offset and limit.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request

/**
 * Factory for returning notification requests paged data sources.
 */
class RequestsSourceFactory(private val lifecycleOwner: LifecycleOwner)
    : PagedSourceFactory<Request>() {

    override fun createDataSource(localOnly: Boolean): NotificationRequestsSource {
        return NotificationRequestsSource(lifecycleOwner, localOnly)
    }

    class NotificationRequestsSource(
            lifecycleOwner: LifecycleOwner,
            localOnly: Boolean) : PagedDataSource<Request>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<Request> {
            // The count is wrapped without a null check, so every page carries a count; a stored
            // count of 7 becomes RelativeCount.eq(7).
            return PagedDataSource.Page(state.notifications.requests,
                    RelativeCount.eq(state.notifications.requestsCount))
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset comes before limit in this action.
            store.dispatch(NotificationsRequests.FetchRequests(offset, limit))
        }

    }

}
