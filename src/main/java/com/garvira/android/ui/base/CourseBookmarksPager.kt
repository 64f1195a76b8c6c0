/*
 * A factory producing CourseBookmarksLoader instances for a fixed courseId. Each createDataSource
 * call gives a new loader with its own localOnly flag.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.models.DictionaryBookmark

class CourseBookmarksPager(
        private val lifecycleOwner: LifecycleOwner,
        private val courseId: String)
    : PagedDataSourceFactory<DictionaryBookmark>() {

    override fun createDataSource(localOnly: Boolean) =
            CourseBookmarksLoader(lifecycleOwner, localOnly, courseId)

}
