/*
 * A factory that returns a new FeedCommentsLoader for its feedItemId on every createDataSource
 * call.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner

class FeedCommentsPager(
        private val lifecycleOwner: LifecycleOwner,
        private val feedItemId: String)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean) =
            FeedCommentsLoader(lifecycleOwner, localOnly, feedItemId)

}
