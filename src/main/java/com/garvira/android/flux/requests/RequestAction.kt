/*
 * Runs one Retrofit call as an async action and turns its outcome into a Result plus subclass
 * callbacks. start raises a test idling counter, then run stores dispatch and state, asks the
 * subclass for a call, awaits it and routes the response through onResponse to onSuccess or
 * onFailure. Failures pass through onFailureInternal, which logs them unless an Unreported
 * annotation on the concrete class lists the HTTP status, and canRetry refuses 4xx responses.
 */
package com.garvira.android.flux.requests

import androidx.annotation.CallSuper
import com.garvira.android.extensions.awaitResponse
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.flux.states.AppState
import app.core.TestIdlingResource
import okhttp3.Headers
import org.koin.core.qualifier.named
import retrofit2.Call
import retrofit2.HttpException
import retrofit2.Response
import org.rekotlin.Action
import java.util.concurrent.CancellationException

abstract class RequestAction<out T> : AsyncAction<T>() {

    /**
     * Set by onResponse for every HTTP response, successful or not; stays null when no call is
     * built or the request fails before a response arrives.
     */
    var responseHeaders: Headers? = null
        private set

    protected lateinit var call: Call<@UnsafeVariance T>
        private set
    /**
     * Assigned at the start of run, before buildRequestCall, so subclasses can use dispatch and
     * state while building the call and in their callbacks.
     */
    protected lateinit var dispatch: (Action) -> Unit
        private set
    protected lateinit var state: AppState
        private set

    /**
     * The idling counter this request raised when it was started: it is counted from its dispatch,
     * not only once its coroutine has a thread, and the same counter is lowered when it ends.
     */
    private lateinit var idlingResource: TestIdlingResource

    /**
     * Counts the request as busy before the parent start runs; the finally in run lowers the same
     * counter on each exit, including a null call, cancellation and failure.
     */
    override fun start(dispatch: (Action) -> Unit, state: AppState) {
        idlingResource = appIdlingResource.apply { increment() }
        super.start(dispatch, state)
    }

    final override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<T> {
        try {
            this.dispatch = dispatch
            this.state = state

            // A null call ends the request as success(null) with no callback and no report.
            call = buildRequestCall() ?: return Result.success(null)

            val response = try {
                call.awaitResponse().await()
            } catch (e: CancellationException) {
                // should not report these failures
                return Result.failure(e)
            } catch (e: Throwable) {
                // Errors thrown while waiting, other than cancellation, are reported if eligible
                // and passed to onFailure.
                onFailureInternal(e)
                return Result.failure(e)
            }

            return onResponse(response)
        } finally {
            idlingResource.decrement()
        }
    }

    protected abstract fun buildRequestCall(): Call<@UnsafeVariance T>?

    /**
     * By default, unsuccessful responses are categorized as failures.
     * Override this function to provide a different error based
     * on the response.
     */
    protected open fun buildUnsuccessfulError(response: Response<@UnsafeVariance T>): Throwable =
        HttpException(response)

    /**
     * By default, 4xx response codes are NOT retried. Other errors
     * are left to the parent implementation.
     */
    override fun canRetry(error: Throwable): Boolean {
        // Example: a 404 HttpException returns false here, while a 503 or any non-HTTP error is
        // left to the parent's rule.
        if (error is HttpException) {
            if (error.code() in 400..499) {
                return false
            }
        }
        return super.canRetry(error)
    }

    /**
     * Overrides must call super, since this is where headers are recorded and the success or
     * failure callbacks are chosen.
     */
    @CallSuper
    protected open fun onResponse(response: Response<@UnsafeVariance T>): Result<T> {
        responseHeaders = response.headers()

        val body = response.body()

        if (!response.isSuccessful) {
            val error = buildUnsuccessfulError(response)
            onFailureInternal(error)
            return Result.failure(error)
        } else {
            val headers = response.headers()
            // A successful response with a null body, such as a 204, goes to onSuccess(headers);
            // the returned Result is success(null) whatever that callback does.
            if (body == null) {
                onSuccess(headers)
            } else {
                onSuccess(body, headers)
            }
            return Result.success(body)
        }
    }

    /**
     * Default for a successful empty body sends an IllegalStateException through the failure path,
     * so it may be reported and onFailure runs; endpoints that return no body override this.
     */
    protected open fun onSuccess(headers: Headers) {
        onFailureInternal(IllegalStateException("response body is null"))
    }

    protected open fun onSuccess(result: @UnsafeVariance T, headers: Headers) {
        // to be implemented by subclasses
    }

    protected open fun onFailure(error: Throwable) {
        // to be implemented by subclasses
    }

    /**
     * Example: a 404 logs "http error 4xx" with url, method and statusCode "404"; non-HTTP errors
     * are logged only when they are not transient network errors.
     */
    protected open fun reportFailure(error: Throwable) {
        val eventContext = mapOf(
            "url" to call.request().url.toString(),
            "method" to call.request().method,
        )
        if (error is HttpException) {
            eventReporter.logError(
                "http error ${error.code() / 100}xx",
                metadata = eventContext + ("statusCode" to error.code().toString())
            )
        } else if (!error.isTransientNetworkError) {
            eventReporter.logError("request error", error, metadata = eventContext)
        }
    }

    private fun onFailureInternal(e: Throwable) {
        // Reporting comes first, and onFailure runs even when the report is skipped.
        if (shouldReportFailure(e)) {
            reportFailure(e)
        }
        onFailure(e)
    }

    private fun shouldReportFailure(error: Throwable): Boolean {
        // Non-HTTP errors always pass this check; reportFailure then applies its own
        // transient-network filter.
        val statusCode = (error as? HttpException)?.code() ?: return true
        // Reads annotations of the runtime class, so @Unreported(404, 409) on a subclass hides 404
        // and 409 while a 500 is still reported.
        val isUnreported = this::class.annotations
            .filterIsInstance<Unreported>()
            .any { statusCode in it.httpCodes }
        return !isUnreported
    }

    private val appIdlingResource: TestIdlingResource
        get() = getKoin().get(named("appIdlingResource"))

    /**
     * Runtime retention is needed because shouldReportFailure finds this annotation by reflection.
     */
    @Target(AnnotationTarget.CLASS)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Unreported(vararg val httpCodes: Int)
}
