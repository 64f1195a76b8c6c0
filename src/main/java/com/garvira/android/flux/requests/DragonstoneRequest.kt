/*
 * Adds app-wide handling of API responses for requests built against the Koin-provided service.
 * Building a call first records the current auth token from the shared store, then delegates to
 * the subclass's client-based builder. Each response is checked before the parent's handling runs.
 * A 412 with "missing-features" forces an update dialog and fails at once, and a deprecation
 * header recommends an update. A 402 may show subscription feedback, and a 403 may log the user
 * out. Failures that are ApiException are logged with request and API details.
 */
package com.garvira.android.flux.requests

import analytics.AnalyticsTracker
import app.network.ApiException
import app.network.GarviraApiService
import com.garvira.android.extensions.getKoinInstance
import com.garvira.android.extensions.xGarviraDeprecatedDate
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import retrofit2.Call
import retrofit2.Response
import org.rekotlin.StoreType

abstract class DragonstoneRequest<T> : RequestAction<T>() {
    private var initialAuthToken: String? = null

    private fun getCurrentAuthToken(): String? {
        return (getKoinInstance<StoreType<AppState>>().state as AppState).auth.token
    }

    final override fun buildRequestCall(): Call<T>? {
        // Captured before the call is built, so onResponse can tell whether the token was replaced
        // while the request was in flight.
        initialAuthToken = getCurrentAuthToken()
        return buildRequestCall(getKoinInstance<GarviraApiService>())
    }

    protected abstract fun buildRequestCall(
        client: GarviraApiService
    ): Call<T>?

    override fun buildUnsuccessfulError(
        response: Response<T>
    ): Throwable {
        return ApiException.Factory.parseResponse(response)
    }

    /**
     * Final so subclasses cannot skip these checks; every path except the 412 case still ends in
     * the parent's onResponse.
     */
    final override fun onResponse(response: Response<T>): Result<T> {
        if (
            response.code() == 412 &&
            ApiException.Factory.parseResponse(response).apiCode == "missing-features"
        ) {
            dispatch(FeedbackAction.ShowForcedUpdateDialog)

            return Result.failure(
                ApiException.Factory.parseResponse(response)
            )
        }

        if (response.headers().xGarviraDeprecatedDate() != null) {
            dispatch(FeedbackAction.ShowRecommendedUpdateDialog)
        }

        when (response.code()) {
            402 -> {
                val error = ApiException.Factory.parseResponse(response)

                if (error.apiCode == "no-subscription") {
                    // If the error has no "account_type" extra, the dialog receives null instead
                    // of an account type.
                    dispatch(FeedbackAction.ShowSubscriptionExpiredDialog(
                        error.extras["account_type"]
                            ?.let { AccountType.parse(it) }
                    ))
                }
            }

            403 -> {
                // Other 403 errors cause no dispatch here and fall through to the parent
                // unchanged.
                if (
                    ApiException.Factory.parseResponse(response).extras["error"] == "Invalid token"
                ) {
                    // Only log out if the token used for this request is still the current one
                    if (initialAuthToken != null && initialAuthToken == getCurrentAuthToken()) {
                        dispatch(AuthActions.Logout())
                        dispatch(FeedbackAction.ShowTokenRevokedToast())
                    }
                }
            }
        }

        return super.onResponse(response)
    }

    override fun reportFailure(error: Throwable) {
        if (error is ApiException) {
            eventReporter.log(
                logLevel = AnalyticsTracker.LogLevel.ERROR,
                eventName = "api error ${error.code() / 100}xx",
                metadata = mapOf(
                    Pair("url", call.request().url.toString()),
                    Pair("method", call.request().method),
                    Pair("statusCode", error.code().toString()),
                    Pair("apiCode", error.apiCode),
                    Pair("apiField", error.apiField),
                    Pair("apiExtras", error.extras.toString())
                )
            )
        } else {
            // Errors that are not ApiException keep the parent's reporting.
            super.reportFailure(error)
        }
    }
}
