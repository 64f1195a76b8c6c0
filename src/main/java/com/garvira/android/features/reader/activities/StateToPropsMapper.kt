/*
 * Stateless mapper deriving FetchBookProps from app state via FetchBookProps.fromState.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState

internal object StateToPropsMapper : (AppState) -> FetchBookProps {
    override fun invoke(state: AppState): FetchBookProps = FetchBookProps.fromState(state)
}
