/*
 * Serves one course's form ids to a paged list. It reads both the items and their count from the
 * course entry in the app state, and dispatches a course fetch when more data is requested.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class CourseFormsSource(
        private val lifecycleOwner: LifecycleOwner,
        private val courseId: String
) : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): CourseFormsPage =
            CourseFormsPage(lifecycleOwner, localOnly, courseId)


    class CourseFormsPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val courseId: String
    ) : StorePagedDataSource<String>(owner, localOnly) {

        // The count is the size of the loaded id list, so 12 ids give RelativeCount.eq(12); a
        // missing course gives null for both fields.
        override fun selectData(state: AppState): PageData<String> = PageData(
                items = state.courses.courses[courseId]?.formIds,
                totalCount = state.courses.courses[courseId]?.formIds?.size?.let {
                    RelativeCount.eq(it)
                }
        )

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset and limit are unused, so each call fetches the whole course again.
            store.dispatch(CoursesRequests.Fetch(courseId, true, true))
        }

    }

}
