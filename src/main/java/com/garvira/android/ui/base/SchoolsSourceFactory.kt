/*
 * Builds paged sources of schools for the user id held in the auth state, rather than for an id
 * passed in. Each source looks up the schools and their count under that id. It fetches more only
 * while an id is present.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

/**
 * Produces a [PagedDataSource] just for the current user's schools.
 */
class SchoolsSourceFactory(private val lifecycleOwner: LifecycleOwner)
    : PagedSourceFactory<String>() {

    override fun createDataSource(localOnly: Boolean): SchoolsSource {
        return SchoolsSource(lifecycleOwner, localOnly)
    }

    class SchoolsSource(
            lifecycleOwner: LifecycleOwner,
            localOnly: Boolean)
        : PagedDataSource<String>(lifecycleOwner, localOnly) {

        override fun selectData(state: AppState)
                : PagedDataSource.Page<String> {
            // The id is read from the state given here, so the lookup follows whichever user the
            // auth state holds at that moment; a null id is still used as the key.
            return PagedDataSource.Page(
                    state.users.schools[state.auth.id],
                    state.users.schoolCounts[state.auth.id]?.let { RelativeCount.eq(it) })
        }

        override fun fetchPage(offset: Int, limit: Int) {
            // Here the id comes from store.state instead of a passed state. With no id, nothing is
            // dispatched.
            val userId = store.state.auth.id
            if (userId != null) {
                store.dispatch(UserRequests.FetchSchools(userId, offset, limit))
            }
        }

    }

}
