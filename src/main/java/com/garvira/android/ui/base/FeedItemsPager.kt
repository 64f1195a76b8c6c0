/*
 * A factory that builds a FeedItemsLoader for the fixed feedType, one new loader per
 * createDataSource call.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.models.FeedType

class FeedItemsPager(
        private val lifecycleOwner: LifecycleOwner,
        private val feedType: FeedType)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean) =
            FeedItemsLoader(lifecycleOwner, localOnly, feedType)

}
