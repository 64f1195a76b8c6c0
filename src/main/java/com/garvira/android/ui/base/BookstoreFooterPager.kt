/*
 * Creates a fresh BookstoreFooterLoader on each createDataSource call, reusing the lifecycle owner
 * and storeId given here with the requested localOnly flag.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner

class BookstoreFooterPager(
        private val lifecycleOwner: LifecycleOwner,
        private val storeId: String)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean) =
            BookstoreFooterLoader(lifecycleOwner, localOnly, storeId)

}
