/*
 * A factory that holds a form id and a reading context, both nullable. It hands them, together
 * with localOnly, to each new FormBookmarksLoader it creates.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.models.Bookmark
import com.garvira.android.models.ReadingContext

class FormBookmarksPager(
        private val lifecycleOwner: LifecycleOwner,
        private val formId: String?,
        private val context: ReadingContext?)
    : PagedDataSourceFactory<Bookmark>() {

    override fun createDataSource(localOnly: Boolean): PagedDataSource<Bookmark> =
            FormBookmarksLoader(lifecycleOwner, localOnly, formId, context)

}
