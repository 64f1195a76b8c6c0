/*
 * Background job that rebuilds a queued action from its input data, runs it through the app store,
 * and reports the outcome to WorkManager. The input holds a class name and that class's parameters
 * as JSON. When the action completes, its parameters are removed from the offline queue; when it
 * throws, the action decides between retry and failure.
 */
package com.garvira.android.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.core.AppComponent
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.OfflineActions
import kotlinx.coroutines.coroutineScope
import com.google.gson.Gson

class OfflineWorker(
    context: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams), AppComponent {

    override suspend fun doWork(): Result = coroutineScope {
        val data = workerParams.inputData
        val className = data.getString("class")
        val clazz = Class.forName(className ?: "")
        val converter = Gson()
        val dataStr = data.getString("params")
        // The named class must implement ActionParams for this cast to succeed.
        val params: ActionParams = converter.fromJson(dataStr, clazz) as ActionParams
        val action = params.buildAsyncAction()
        store.dispatch(action)
        try {
            action.awaitCompletion()
            // Remove the completed action from the offline queue
            val offlineAction = OfflineActions.Dequeue(listOf(params))
            store.dispatch(offlineAction)
            Result.success()
        } catch (e: Exception) {
            if (action.canRetry(e)) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    companion object
}
