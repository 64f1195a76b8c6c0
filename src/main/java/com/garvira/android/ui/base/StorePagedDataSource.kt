package com.garvira.android.ui.base

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.paging.PageKeyedDataSource
import com.garvira.android.extensions.verifyThreadRules
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import app.core.AppComponent
import timber.log.Timber
import kotlin.math.max

/**
 * Base class for a paged data source that is connected to the Redux store in both directions:
 * 1. When newly selected data doesn't fit the data already delivered (a changed total count, or
 *    changed items), the data source invalidates itself. No manual invalidate() calls.
 * 2. When fetched pages reach the store, the pending Paging load callbacks get served from the
 *    newly selected data. No polling required.
 *
 * Subclasses implement:
 * 1. selectData(): Selects a Data from the AppState, containing the items and the total count
 *    (RelativeCount).
 * 2. fetchPage(): Requests a page of items. Once the store holds them, selectData() gets called
 *    again and the new Data is delivered to the waiting callbacks. Not called when localOnly is set.
 */
abstract class PagedDataSource<Value :Any>(
    private val lifecycleOwner: LifecycleOwner,
    private val localOnly: Boolean
) : PageKeyedDataSource<Int, Value>(), AppComponent {

  /**
   * A null items or totalCount means not loaded yet; differsFrom only compares fields that were
   * set in the old data.
   */
  data class Page<Value :Any>(val items: List<Value>?, val totalCount: RelativeCount?) {
    internal fun differsFrom(oldData: Page<Value>): Boolean {
      oldData.totalCount?.let { oldTotalCount ->
        if (totalCount != oldTotalCount) return true
      }
      oldData.items?.let { oldItems ->
        val newItems = items ?: return true
        // New items must keep the old list as a prefix, so appended pages pass. Old [a,b] with new
        // [a,b,c] passes; [a,x,c] or [a] invalidates.
        if (newItems.size < oldItems.size || newItems.take(oldItems.size) != oldItems) return true
      }
      return false
    }
  }

  private inner class RangeRequest<T :Any>(
      val position: Int, val requestedLoadSize: Int, 
      private val callback: PageKeyedDataSource.LoadCallback<Int, T>
  ) {
    fun tryDeliver(data: Page<T>?) : Boolean {
      // Delivers only when the list reaches past position, then returns what is there, possibly
      // fewer than requested. With 25 items, position 20 and size 10, 5 items go out and the next
      // key is 25.
      data?.items?.takeIf { it.size > position }?.let { items ->
        val resultItems = items.drop(position).take(requestedLoadSize)
        callback.onResult(resultItems, position + resultItems.size)
        return true
      }
      return false
    }
  }

  private inner class InitialLoader<T :Any>(
      private val callback: PageKeyedDataSource.LoadInitialCallback<Int, T>
  ) {
    fun deliverInitial(data: Page<T>?) : Boolean {
      data?.items?.let { items ->
        val totalCount = data.totalCount
        // Without a total count the loaded items are reported as the whole list, with no next page
        // key.
        if (totalCount == null) {
          callback.onResult(items, null, items.size)
          return true
        }
        // The total says items exist but none are loaded yet, so the request waits for a fetch
        // instead of reporting an empty list.
        if (totalCount.hasAny && items.isEmpty()) return false
        // Taking the max keeps the count from dropping below the items actually delivered when the
        // total is stale or smaller.
        val totalCountValue = max(totalCount.value, items.size)
        val nextPageKey = if (items.size < totalCount.value) items.size else null
        callback.onResult(items, 0, totalCountValue, null, nextPageKey)
        return true
      }
      return false
    }
  }

  private var storeSubscription: StoreConnection? = null
  private var pendingData: Page<Value>? = null
  private var pendingInitialLoader: InitialLoader<Value>? = null

  init {
    verifyThreadRules()
    lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_DESTROY) disconnect()
    })
  }

  private val pendingRangeRequests: MutableList<RangeRequest<Value>> = mutableListOf()

  @Synchronized
  private fun disconnect() {
    if (isLoggingEnabled) Timber.d("%s: Disconnecting", this)
    storeSubscription?.terminate()
    storeSubscription = null
  }

  @AnyThread protected abstract fun selectData(state: AppState): Page<Value>

  @AnyThread protected abstract fun fetchPage(offset: Int, limit: Int)

  private fun requestRange(position: Int, requestedLoadSize: Int, callback: LoadCallback<Int, Value>) {
    val requestHandler = RangeRequest(position, requestedLoadSize, callback)
    if (requestHandler.tryDeliver(pendingData)) {
      if (isLoggingEnabled) Timber.d("%s: Consumed range load request immediately", this)
    } else if (!localOnly) {
      pendingRangeRequests.add(requestHandler)
      fetchPage(position, requestedLoadSize)
    }
  }

  @Synchronized
  @MainThread
  private fun onDataAvailable(data: Page<Value>?) {
    if (isLoggingEnabled) Timber.d("%s: onDataAvailable (items.size=%s, totalCount=%s)", this, data?.items?.size, data?.totalCount)
    // Data that became null after having been set invalidates the data source.
    if (data == null) {
      if (pendingData != null) {
        if (isLoggingEnabled) Timber.d("%s: New data is null; invalidating", this)
        invalidate()
      }
      return
    }
    // Changed data cannot be merged into pages already delivered, so the source invalidates and
    // Paging builds a new one.
    pendingData?.let { oldData -> if (data.differsFrom(oldData)) {
      if (isLoggingEnabled) Timber.d("%s: New data contains updates; invalidating", this)
      invalidate() ; return
    }}
    // Since we now know that we can safely deliver the new data onto the "pending" handlers, we
    // assign it as the current data set.
    pendingData = data
    pendingInitialLoader?.let { loader -> if (loader.deliverInitial(data)) {
      if (isLoggingEnabled) Timber.d("%s: Consumed initial load request asynchronously", this)
      pendingInitialLoader = null
    }}
    val deliveredRequests = mutableListOf<RangeRequest<Value>>()
    pendingRangeRequests.forEach { request -> if (request.tryDeliver(data)) {
      if (isLoggingEnabled) Timber.d("%s: Consumed range load request asynchronously (position=%s, requestedLoadSize=%s)", this, request.position, request.requestedLoadSize)
      deliveredRequests.add(request)
    }}
    // Removal happens after the loop because removing inside forEach would throw a
    // ConcurrentModificationException.
    pendingRangeRequests.removeAll(deliveredRequests)
  }

  @Synchronized
  final override fun invalidate() {
    if (isLoggingEnabled) Timber.d("%s: Invalidating", this)
    // Pending callbacks are dropped without a result; this source is finished once invalidated.
    pendingData = null
    pendingInitialLoader = null
    pendingRangeRequests.clear()
    disconnect()
    super.invalidate()
  }

  @Synchronized
  override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Value>) {
    if (isLoggingEnabled) Timber.d("%s: loadBefore (key=%s, requestedLoadSize=%s)", this, params.key, params.requestedLoadSize)
    // Clamped at 0 so the range never starts at a negative position. Key 10 with size 20 gives
    // position 0.
    requestRange(max(0, params.key - params.requestedLoadSize), params.requestedLoadSize, callback)
  }

  @Synchronized
  override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Value>) {
    check(pendingInitialLoader == null)
    if (isLoggingEnabled) Timber.d("%s: loadInitial (requestedLoadSize=%s)", this, params.requestedLoadSize)
    // Select the current data up front, before connecting to the store.
    pendingData = selectData(store.state)
    val loader = InitialLoader<Value>(callback)
    storeSubscription = store.connect(lifecycleOwner, { selectData(it) }, { props, _ -> onDataAvailable(props) })
    if (loader.deliverInitial(pendingData)) {
      if (isLoggingEnabled) Timber.d("%s: Consumed initial load request immediately", this)
    } else if (!localOnly) {
      pendingInitialLoader = loader
      fetchPage(0, params.requestedLoadSize)
    }
  }

  @Synchronized
  override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Value>) {
    if (isLoggingEnabled) Timber.d("%s: loadAfter (key=%s, requestedLoadSize=%s)", this, params.key, params.requestedLoadSize)
    requestRange(params.key, params.requestedLoadSize, callback)
  }
}
