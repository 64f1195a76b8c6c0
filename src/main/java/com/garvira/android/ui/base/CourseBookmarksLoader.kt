/*
 * Pages dictionary bookmarks for one course. The course's entry in dictionary state supplies both
 * the items and the total, and fetchPage asks for further ranges.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark

class CourseBookmarksLoader(lifecycleOwner: LifecycleOwner,
                          localOnly: Boolean,
                          private val courseId: String)
    : PagedDataSource<DictionaryBookmark>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<DictionaryBookmark> {
        val data = state.dictionary.courseBookmarks[courseId]
        // When the course has no entry yet, both the items and the total are null.
        return Page(data?.items, data?.totalCount)
    }

    override fun fetchPage(offset: Int, count: Int) {
        store.dispatch(DictionaryRequests.FetchCourseBookmarks(courseId, offset, count))
    }

}
