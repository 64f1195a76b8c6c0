/*
 * A factory whose createDataSource returns a new BookmarkedFormsLoader, bound to this lifecycle
 * owner and the requested localOnly flag.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner

class BookmarkedFormsPager(
        private val lifecycleOwner: LifecycleOwner)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): PagedDataSource<String> =
            BookmarkedFormsLoader(lifecycleOwner, localOnly)

}
