package app.middleware

import androidx.work.BackoffPolicy
import org.rekotlin.Action
import app.middleware.koinGet as get
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.offline.OfflineWorker
import com.google.gson.Gson
import app.core.TestIdlingResource
import org.koin.core.qualifier.named
import java.util.concurrent.TimeUnit

/**
 * Queued work runs only while a network connection is available.
 */
val constraints: Constraints = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()

val offlineMiddleware = { dispatch: (Action) -> Unit, getState: () -> AppState? ->
    // The store's own idling counter, raised and lowered by this store's queue alone.
    val idlingResource = get<TestIdlingResource>(named("appIdlingResource"));
    { next: (Action) -> Unit ->
        { action: Action ->
            when (action) {
                is OfflineActions.Enqueue -> {
                    // The idling counter rises once per enqueued request. The Dequeue branch
                    // lowers it once per removed request.
                    idlingResource.increment()

                    // Enqueue the action to be run later when network is connected.
                    val data = workDataOf(
                        "params" to Gson().toJson(action.actionParams),
                        "class" to action.actionParams::class.java.name
                    )
                    // The class name travels with the JSON because the JSON does not record the
                    // concrete params type. Exponential backoff from 10 s retries after about 10
                    // s, 20 s, 40 s and so on.
                    OneTimeWorkRequestBuilder<OfflineWorker>()
                        .setInputData(data)
                        .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            10000,
                            TimeUnit.MILLISECONDS
                        )
                        .setConstraints(constraints)
                        .build()
                        .let {
                            // localId is the unique work name. REPLACE drops any pending work with
                            // the same localId in favour of this one.
                            get<WorkManager>().enqueueUniqueWork(
                                action.actionParams.localId,
                                ExistingWorkPolicy.REPLACE,
                                it
                            )
                        }

                    // Cancel any actions inside `pendingRequests` that the incoming action
                    // cancels.
                    getState()?.offline?.pendingRequests?.filter {
                        // The state is read before next(action), so the list reflects the state
                        // prior to this Enqueue.
                        action.actionParams.cancels(it)
                    }?.onEach {
                        get<WorkManager>().cancelUniqueWork(it.localId)
                    }?.let {
                        // Only dispatch `Dequeue` action when some requests were cancelled.
                        if (it.isNotEmpty()) {
                            // Dequeue reaches the branch below, which lowers the idling counter
                            // for each cancelled request.
                            dispatch(OfflineActions.Dequeue(it))
                        }
                    }
                }
                is OfflineActions.Dequeue -> {
                    // Only requests still queued count: a worker whose request ended as a newer
                    // request cancelled it dequeues it a second time. An empty list leaves the
                    // counter unchanged.
                    val pending = getState()?.offline?.pendingRequests.orEmpty().map { it.localId }
                    repeat(action.actionParams.count { it.localId in pending }) { _ ->
                        idlingResource.decrement()
                    }
                }
            }

            next(action)
        }
    }
}
