/*
 * Selector that reads the auth user id from app state, possibly null.
 */
package com.garvira.android.tabbar

import com.garvira.android.flux.states.AppState

internal object StatsUserIdSelector : (AppState) -> String? {
    override fun invoke(s: AppState): String? = s.auth.id
}
