/*
 * A factory that keeps a query and a language, both nullable. It passes them, with the localOnly
 * flag, into a new SentenceSearchLoader on each call.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult

class SentenceSearchPager(
        private val lifecycleOwner: LifecycleOwner,
        private val query: String?,
        private val language: String?)
    : PagedDataSourceFactory<SearchResultItem<SentenceSearchResult>>() {

    override fun createDataSource(localOnly: Boolean) =
            SentenceSearchLoader(lifecycleOwner, localOnly, query, language)

}
