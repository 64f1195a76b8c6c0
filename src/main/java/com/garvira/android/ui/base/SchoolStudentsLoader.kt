/*
 * Pages student ids for a school using the students and studentCounts maps of school state, both
 * keyed by schoolId.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class SchoolStudentsLoader(lifecycleOwner: LifecycleOwner,
                           localOnly: Boolean,
                           private val schoolId: String?)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        val items = state.schools.students[schoolId]
        val count = state.schools.studentCounts[schoolId]
        return Page(items, count?.toInt()?.let { RelativeCount.eq(it) })
    }

    override fun fetchPage(offset: Int, count: Int) {
        schoolId?.let {
            // FetchStudents takes count before offset, the reverse of this method's parameter
            // order. Nothing is sent when schoolId is null.
            store.dispatch(SchoolRequests.FetchStudents(schoolId, count, offset))
        }
    }

}
