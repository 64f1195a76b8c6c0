/*
 * Lets a ReKotlin action derive an optional analytics event from the current AppState.
 */
package com.garvira.android.flux.actions

import analytics.Action as AnalyticsEvent
import com.garvira.android.flux.states.AppState
import org.rekotlin.Action

interface ReportedAction : Action {
    fun analyticsEvent(state: AppState): AnalyticsEvent?
}
