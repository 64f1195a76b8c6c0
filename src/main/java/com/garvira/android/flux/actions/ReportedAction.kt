package com.garvira.android.flux.actions

import analytics.AnalyticsEvent
import com.garvira.android.flux.states.AppState
import store.Action

interface ReportedAction : Action {
    fun analyticsEvent(state: AppState): AnalyticsEvent
}
