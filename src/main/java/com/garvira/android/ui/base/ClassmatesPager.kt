/*
 * A factory that builds a ClassmatesLoader for the stored userId, which may be null, each time
 * createDataSource is called.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner

class ClassmatesPager(
        private val lifecycleOwner: LifecycleOwner,
        private val userId: String?)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean) =
            ClassmatesLoader(lifecycleOwner, localOnly, userId)

}
