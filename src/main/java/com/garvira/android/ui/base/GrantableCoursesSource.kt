/*
 * Lists the courses grantable for one user, read from a Result stored per user id in the app
 * state. The page dispatches a fetch for that user whenever more data is requested.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Result

class GrantableCoursesSource(
        private val lifecycleOwner: LifecycleOwner,
        private val userId: String
) : PagedDataSourceFactory<GrantableCourse>() {

    override fun createDataSource(localOnly: Boolean): GrantableCoursesPage =
            GrantableCoursesPage(lifecycleOwner, localOnly, userId)

    class GrantableCoursesPage(
            owner: LifecycleOwner,
            localOnly: Boolean,
            private val userId: String
    ) : StorePagedDataSource<GrantableCourse>(owner, localOnly) {

        // Only a Result.Success yields data, with the count set to the list size, so 7 courses
        // give RelativeCount.eq(7). Any other result, or no entry at all, gives null items and a
        // null count.
        override fun selectData(state: AppState): PageData<GrantableCourse> =
                when (val result = state.users.grantableCourses[userId]) {
                    is Result.Success -> PageData(
                            items = result.value,
                            totalCount = RelativeCount.eq(result.value.size)
                    )
                    else -> PageData(
                            items = null,
                            totalCount = null
                    )
                }

        override fun fetchPage(offset: Int, limit: Int) {
            // Offset and limit are unused, so each call requests the full list again.
            store.dispatch(UserRequests.FetchGrantableCourses(userId))
        }
    }

}
