/*
 * Pages teacher ids for a school from the teachers and teacherCounts maps of school state, both
 * keyed by schoolId.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class SchoolTeachersLoader(lifecycleOwner: LifecycleOwner,
                           localOnly: Boolean,
                           private val schoolId: String?)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        val items = state.schools.teachers[schoolId]
        val count = state.schools.teacherCounts[schoolId]
        return Page(items, count?.toInt()?.let { RelativeCount.eq(it) })
    }

    override fun fetchPage(offset: Int, count: Int) {
        schoolId?.let {
            // FetchTeachers receives count before offset, swapped relative to this method's
            // parameters. A null schoolId sends nothing.
            store.dispatch(SchoolRequests.FetchTeachers(schoolId, count, offset))
        }
    }

}
