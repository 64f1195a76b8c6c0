/*
 * A factory that stores a user, a sort field and a direction. On each call it creates a
 * SortedCoursesLoader with them and the requested localOnly flag.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.models.Course

class SortedCoursesPager(
        private val lifecycleOwner: LifecycleOwner,
        private val userId: String?,
        private val sort: Course.Sort,
        private val sortAscending: Boolean)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean) =
            SortedCoursesLoader(lifecycleOwner, localOnly, userId, sort, sortAscending)

}
