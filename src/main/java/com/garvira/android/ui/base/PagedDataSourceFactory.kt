package com.garvira.android.ui.base

import androidx.paging.DataSource

/**
 * Paging asks this factory for a fresh source after each invalidation, so each call returns a new
 * instance.
 */
abstract class PagedDataSourceFactory<Value : Any> : DataSource.Factory<Int, Value>() {

    /**
     * Subclasses build the source here; localOnly selects whether it may go beyond local data.
     */
    abstract fun createDataSource(localOnly: Boolean): StorePagedDataSource<Value>

    // The default data source is not limited to local data.
    final override fun create(): StorePagedDataSource<Value> = createDataSource(false)
}
