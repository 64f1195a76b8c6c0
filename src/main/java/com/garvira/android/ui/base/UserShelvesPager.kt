/*
 * A factory that returns a new UserShelvesLoader for its non-null userId on every createDataSource
 * call.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner

class UserShelvesPager(private val lifecycleOwner: LifecycleOwner,
                       private val userId: String)
    : PagedDataSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean)
            = UserShelvesLoader(lifecycleOwner, localOnly, userId)

}
