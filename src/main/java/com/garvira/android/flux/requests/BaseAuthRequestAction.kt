/*
 * Common base for sign-in and sign-up requests. Both success and failure dispatch SetAuth tagged
 * with isSignUp; on success, the optional successEvent is tracked first.
 */
package com.garvira.android.flux.requests

import analytics.Action
import analytics.AnalyticsTracker
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.network.models.Auth
import okhttp3.Headers

abstract class BaseAuthRequestAction(
    private val successEvent: Action?
) : DragonstoneRequest<Auth.Result>() {

    abstract val isSignUp: Boolean

    override fun onFailure(error: Throwable) {
        dispatch(AuthActions.SetAuth(null, error, isSignUp))
    }

    override fun onSuccess(result: Auth.Result, headers: Headers) {
        reportSuccessAnalyticsEvent()
        dispatch(AuthActions.SetAuth(result, null, isSignUp))
    }

    /**
     * Does nothing when no successEvent was given.
     */
    protected fun reportSuccessAnalyticsEvent() {
        successEvent?.let {
            eventReporter.track(it)
        }
    }
}
