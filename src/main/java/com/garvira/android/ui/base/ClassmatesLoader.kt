/*
 * Pages classmate ids for a user by reading two users-state maps keyed by userId, and dispatches
 * FetchClassmates for more.
 */
package com.garvira.android.ui.base

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount

class ClassmatesLoader(lifecycleOwner: LifecycleOwner,
                       localOnly: Boolean,
                       private val userId: String?)
    : PagedDataSource<String>(lifecycleOwner, localOnly) {

    override fun selectData(state: AppState): Page<String> {
        val items = state.users.classmates[userId]
        val count = state.users.classmatesCounts[userId]
        return Page(items, count?.toInt()?.let { RelativeCount.eq(it) })
    }

    override fun fetchPage(offset: Int, count: Int) {
        // With no userId nothing is dispatched, so the page only ever shows what state already
        // holds.
        userId?.let {
            store.dispatch(UserRequests.FetchClassmates(userId, offset, count))
        }
    }

}
