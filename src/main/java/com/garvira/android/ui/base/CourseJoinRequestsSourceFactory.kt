/*
 * Builds paged sources of requests to join one course. Each source reads the course's request list
 * and stored count from the app state, keyed by course id. It asks for more pages by dispatching a
 * fetch action for that same course. The factory only passes its lifecycle owner and course id
 * through, with the localOnly flag chosen per call.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request

/**
 * Factory for returning requests to join a course paged data sources.
 */
class CourseJoinRequestsSourceFactory(
        private val lifecycleOwner: LifecycleOwner, private val courseId: String)
    : PagedSourceFactory<Request>() {

    /**
     * A new source is built on every call; it shares only the lifecycle owner and course id with
     * earlier ones.
     */
    override fun createDataSource(localOnly: Boolean): CourseJoinRequestsSource {
        return CourseJoinRequestsSource(lifecycleOwner, localOnly, courseId)
    }

    class CourseJoinRequestsSource(
            lifecycleOwner: LifecycleOwner, localOnly: Boolean,
            private val courseId: String) : PagedDataSource<Request>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<Request> {
            // Both lookups use the course id. When no count is stored, the count is null rather
            // than zero; a stored count of 12 becomes RelativeCount.eq(12).
            return PagedDataSource.Page(state.courses.requests[courseId],
                    state.courses.requestsCount[courseId]?.let { RelativeCount.eq(it) })
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset and limit go into the action in that order, so a page starting at 40 with
            // limit 20 becomes FetchRequestsToJoin(courseId, 40, 20).
            store.dispatch(CoursesRequests.FetchRequestsToJoin(courseId, offset, limit))
        }

    }

}
