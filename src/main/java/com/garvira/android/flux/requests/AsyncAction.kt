package com.garvira.android.flux.requests

import analytics.AnalyticsTracker
import com.garvira.android.flux.states.AppState
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.rekotlin.Action
import org.rekotlin.StoreType
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * An action which performs some async job defined in
 * [AsyncAction.run], and allows third parties to await it's completion.
 */
abstract class AsyncAction<out T> : Action, KoinComponent {

    data class Result<out T>(private val value: Any?) {

        /**
         * Failures are wrapped in the private Failure class, so a success whose value is itself a
         * Throwable is still returned, not thrown.
         */
        fun getOrThrow(): T = if (value is Failure) throw value.exception else value as T

        override fun toString(): String =
            when (value) {
                is Failure -> value.toString()
                else -> "Success($value)"
            }

        companion object {

            fun <T> success(value: T?): Result<T> = Result(value)

            fun <T> failure(exception: Throwable): Result<T> = Result(Failure(exception))
        }

        private data class Failure(
            val exception: Throwable
        )
    }

    /**
     * This completes once, on the first start. Awaiting before start suspends until the job
     * finishes.
     */
    private val resultDeferred = CompletableDeferred<Result<T>>()

    protected val eventReporter: AnalyticsTracker
        get() = get()

    /**
     * What [CoroutineScope] to use to run this job.
     *
     * By default it runs [Dispatchers.Default] - that is, on a pool of threads for background jobs.
     *
     * Return [Dispatchers.Main] if you need to run on UI thread.
     */
    protected open val coroutineScope: CoroutineScope = GlobalScope + Dispatchers.Default

    /**
     * What name should be given for the [CoroutineScope] for this job.
     */
    protected open val coroutineName: String?
        get() = this::class.java.simpleName

    /**
     * When a job fails, should it be retried?
     */
    open fun canRetry(error: Throwable): Boolean = error !is CancellationException

    /**
     * Start the job.
     */
    open fun start(dispatch: (Action) -> Unit, state: AppState) {
        coroutineScope
            .launch(coroutineName?.let { EmptyCoroutineContext + CoroutineName(it) } ?: EmptyCoroutineContext) {
                // A failed Result returned by run completes the deferred normally; only a thrown
                // exception completes it exceptionally. getOrThrow then rethrows it so the
                // launched coroutine fails as well.
                runCatching { run(dispatch, state) }
                    .onSuccess(resultDeferred::complete)
                    .onFailure(resultDeferred::completeExceptionally)
                    .getOrThrow()
            }
    }

    /**
     * Await completing of the job.
     */
    suspend fun awaitCompletion() = resultDeferred.await().getOrThrow()

    /**
     * Implementation of this job.
     */
    protected abstract suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<T>
}

/**
 * Dispatch an [AsyncAction] and await it's completion.
 */
suspend fun <T : Any?> StoreType<*>.dispatchAndAwait(asyncAction: AsyncAction<out T>) =
    asyncAction
        .apply(::dispatch)
        .awaitCompletion()
