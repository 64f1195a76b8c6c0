/*
 * Selector that derives ConnectEventSourceProps from the app state by delegating to its fromState
 * factory.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState

internal object ReaderStateSelector: (AppState) -> ConnectEventSourceProps {
    override fun invoke(state: AppState): ConnectEventSourceProps {
        return ConnectEventSourceProps.fromState(state)
    }
}
