/*
 * Pages a list through the store by dispatching request actions that subclasses build from an
 * offset and a limit, with item offsets serving as page keys. loadInitial fetches from offset 0
 * and records the relative count from the response headers. loadBefore and loadAfter compare each
 * later response's count with that recorded value and invalidate the source when they differ.
 * Every load runs on Dispatchers.IO as a child of one supervisor job, which invalidate cancels, so
 * loads still running stop when the source is invalidated.
 */
package com.garvira.android.ui.base

import androidx.paging.PageKeyedDataSource
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.flux.requests.RequestAction
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.models.RelativeCount
import app.core.AppComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

abstract class BaseRequestDataSource<Value>(private val coroutineScope: CoroutineScope) :
        PageKeyedDataSource<Int, Value>(), AppComponent {

    /**
     * Parent of every load coroutine; a SupervisorJob keeps one failed load from cancelling its
     * siblings, and cancelling it in invalidate cancels them all.
     */
    private val job: Job = SupervisorJob()

    /**
     * A null request makes the load deliver an empty list without dispatching anything.
     */
    protected abstract fun createRequest(offset: Int, limit: Int): RequestAction<List<Value>>?
    private var relativeCount: RelativeCount? = null

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Value>) {
        val context = requestContext()
        coroutineScope.launch(context = context) {
            val request = createRequest(offset = 0, limit = params.requestedLoadSize)

            val results = try {
                request?.let { store.dispatchAndAwait(it) } ?: emptyList()
            } catch (e: Exception) {
                // A failed request delivers an empty result, so the list finishes loading rather
                // than showing a partial page.
                callback.onResult(emptyList(), null, null)
                return@launch
            }

            // Kept so later pages can detect a count change; it stays null when there is no
            // request or no count header.
            relativeCount = request?.responseHeaders?.xGarviraCountRelative

            // With a count of 100 and 20 results, placeholders extend to 100 and the next key is
            // 20; with no header the total falls back to 20, the results size.
            callback.onResult(
                    results,
                    0,
                    relativeCount?.value ?: results.size,
                    null,
                    results.size
            )
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Value>) {
        val context = requestContext()

        coroutineScope.launch(context = context) {
            val currentOffset = params.key

            // Nothing comes before offset 0, so backward paging ends here.
            if (currentOffset <= 0) {
                callback.onResult(emptyList(), null)
                return@launch
            }

            // For example, with key 30 and a requested size of 50, the offset clamps to 0 and the
            // limit becomes 30, so the page ends exactly at the first item already loaded.
            val offset = (currentOffset - params.requestedLoadSize).coerceAtLeast(0)
            val limit = currentOffset - offset

            // The limit works out to the smaller of the requested size and the key, so it is zero
            // or less only when the requested size is.
            if (limit <= 0) {
                callback.onResult(emptyList(), params.key)
                return@launch
            }

            val request = createRequest(offset, limit)

            val results = try {
                request?.let { store.dispatchAndAwait(it) } ?: emptyList()
            } catch (e: Exception) {
                return@launch
            }

            val newCount = request?.responseHeaders?.xGarviraCountRelative

            // The total count changed since the initial load, so the pages no longer line up.
            if (newCount != relativeCount) {
                invalidate()
                return@launch
            }

            // The new page's start offset becomes the next previous key, and null at offset 0
            // stops further loadBefore calls.
            callback.onResult(results, if (offset > 0) offset else null)
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Value>) {
        val context = requestContext()
        coroutineScope.launch(context = context) {
            val offset = params.key.coerceAtLeast(0)
            val limit = params.requestedLoadSize

            if (limit <= 0) {
                callback.onResult(emptyList(), offset)
                return@launch
            }

            val request = createRequest(offset, limit)

            val results = try {
                request?.let { store.dispatchAndAwait(it) } ?: emptyList()
            } catch (e: Exception) {
                return@launch
            }

            val newCount = request?.responseHeaders?.xGarviraCountRelative

            // The total count changed since the initial load, so the pages no longer line up.
            if (newCount != relativeCount) {
                invalidate()
                return@launch
            }

            val nextOffset = offset + results.size
            // With offset 20 and 20 results, nextOffset is 40; paging continues when there is no
            // count or when hasMoreThan(40) is true, and stops only when it returns false.
            val shouldContinue = newCount?.hasMoreThan(nextOffset) != false

            callback.onResult(results, if (shouldContinue) nextOffset else null)
        }
    }

    /**
     * The job is cancelled before the base invalidate runs, so pending loads are cancelled along
     * with the source.
     */
    override fun invalidate() {
        job.cancel()
        super.invalidate()
    }

    private fun requestContext(): CoroutineContext = Dispatchers.IO + job
}
