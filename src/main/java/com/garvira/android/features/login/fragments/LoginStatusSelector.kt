/*
 * Reads the login status from the auth part of the app state, for use as a store selector.
 */
package com.garvira.android.features.login.fragments

import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus

internal object LoginStatusSelector : Function1<AppState, LoginStatus> {
    override fun invoke(state: AppState): LoginStatus {
        return state.auth.loginStatus
    }
}
