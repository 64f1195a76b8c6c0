/*
 * A factory that creates a new ShelfSearchLoader for its stored query, which may be null or blank,
 * each time createDataSource runs.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.Shelf

class ShelfSearchPager(private val lifecycleOwner: LifecycleOwner,
                       private val query: String?)
    : PagedDataSourceFactory<SearchResultItem<Shelf>>() {

    override fun createDataSource(localOnly: Boolean) =
            ShelfSearchLoader(lifecycleOwner, localOnly, query)

}
