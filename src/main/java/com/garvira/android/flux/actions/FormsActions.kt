/*
 * Declares the ReKotlin actions for form downloads. Most are plain data carriers, while
 * RefreshDownloadStates is an AsyncAction that reads the current download states from AssetsClient
 * and dispatches them as a Success action.
 */
package com.garvira.android.flux.actions

import app.asset.AssetsClient
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.FormDownloadState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.plus
import org.rekotlin.Action
import org.rekotlin.DispatchFunction

class FormsActions {

    data class ClearForm(val formId: String): Action

    class RefreshDownloadStates : AsyncAction<Unit>() {

        // Looked up from Koin on every access
        private val assetsClient: AssetsClient
            get() = getKoin().get(AssetsClient::class, null, null)

        // AssetsClient.listDownloadStates runs on the main thread only.
        override val coroutineScope: CoroutineScope
            get() = GlobalScope + Dispatchers.Main

        /**
         * Dispatches Success with the fetched map before returning, so the store receives the
         * states within the same run. An exception from listDownloadStates leaves run without
         * dispatching anything or returning a result.
         */
        override suspend fun run(dispatch: DispatchFunction, state: AppState): AsyncAction.Result<Unit> {
            val downloadStates = assetsClient.listDownloadStates()
            val action = Success(downloadStates)
            dispatch(action)
            return AsyncAction.Result.success(Unit)
        }

        /**
         * Carries the whole map returned by listDownloadStates, not a set of changes.
         */
        data class Success(val downloadStates: Map<String, FormDownloadState>): Action
    }

    data class UpdateFormDownloadState(
        val formId: String,
        val segmentationId: String,
        val assetId: String,
        val sizeInBytes: Long
    ): Action

    data class ClearFormDownloadState(val formId: String): Action

    data class DeleteFormAssets(val formId: String): Action
}
