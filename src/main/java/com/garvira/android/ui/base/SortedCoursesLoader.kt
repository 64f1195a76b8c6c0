/*
 * Pages course ids for a user under one sort order. The ids are read from a nested map keyed by
 * user and then by sort, and fetched only in the education product.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import app.core.AppConfig
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course

class SortedCoursesLoader(lifecycleOwner: LifecycleOwner,
                          localOnly: Boolean,
                          private val userId: String?,
                          private val sort: Course.Sort,
                          private val sortAscending: Boolean)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        // sortAscending is not part of this lookup. It only goes into the request.
        val data = state.users.sortedCourses[userId]?.get(sort)
        return Page(data?.items, data?.totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        // Outside the education product, or with a null userId, fetchPage dispatches nothing.
        if (AppConfig.educationProduct.isEducation) {
            userId?.let {
                store.dispatch(UserRequests.FetchCourses(userId, sort, offset, count, sortAscending))
            }
        }
    }

}
