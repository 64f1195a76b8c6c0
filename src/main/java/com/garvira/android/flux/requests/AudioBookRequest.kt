/*
 * Defines the audiobook player's async actions, each run against the current AppState.
 * FetchAllAsset and FetchAsset load audio assets through the injected AssetsClient and dispatch
 * AudioBookPlayerActions.SetAsset for each asset received. PostPing hands a listening ping to the
 * offline queue. Both fetch actions run on the main dispatcher and skip work under the same
 * Wi-Fi-only check.
 */
package com.garvira.android.flux.requests

import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.CoverImages
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.Segmentation
import app.asset.Asset
import app.asset.AssetsClient
import app.core.AppHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import org.rekotlin.Action
import org.koin.core.component.get

object AudioBookRequest {

    /**
     * Starts a background fetch for every spine id of the segmentation, or of its sample spine,
     * and also loads the form's cover image.
     */
    class FetchAllAsset(
        val segmentation: Segmentation,
        val formId: String,
        private val sample: Boolean
    ) : AsyncAction<Unit>() {

        private val assetsClient: AssetsClient
            get() = get()

        /**
         * A new main-dispatcher scope is returned on each access, so run and every per-spine
         * launch below execute on the main thread.
         */
        override val coroutineScope: CoroutineScope
            get() = GlobalScope + Dispatchers.Main

        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            // With the Wi-Fi-only setting on and no Wi-Fi, fetching is skipped unless the form is
            // known to be fully downloaded; a null answer counts as not downloaded.
            if (
                state.audioBookPlayer.downloadOnlyOnWify && !state.ui.isOnWifi
                && state.isFormFullyDownloaded(formId) != true
            ) {
                return Result.success(Unit)
            }

            val spines = if (sample) segmentation.sampleSpine else segmentation.spine

            // A null spine list fetches nothing. Each id gets its own coroutine, and run does not
            // wait for them, so the success result comes before the assets arrive.
            spines?.forEach { spineId ->
                coroutineScope
                    .launch {
                        // A null asset from the client is dropped without any dispatch.
                        assetsClient
                            .fetchAsset(spineId, segmentation.id, formId, AssetsService.Priority.BACKGROUND_AUDIO)
                            ?.let { asset ->
                                dispatch(
                                    AudioBookPlayerActions.SetAsset(
                                        asset = asset,
                                        segmentation = segmentation,
                                        error = null
                                    )
                                )
                            }
                    }
            }

            state.forms.objects[formId]?.let { form ->
                CoverImages
                    .coverRequest(AppHolder.imageLoader, form)
                    .fetch()
            }

            return Result.success(Unit)
        }
    }

    /**
     * Records a ping only when state.auth.suId is null; otherwise run does nothing and still
     * reports success.
     */
    class PostPing(
        val ping: AudioPing
    ) : AsyncAction<Unit>() {

        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            if (state.auth.suId == null) {
                // If the segmentation id, form id or session identifier is missing, the ping is
                // discarded and success is still returned.
                val segmentationId = state.audioBookPlayer.segmentationId ?: return Result.success(Unit)
                val formId = state.audioBookPlayer.formId ?: return Result.success(Unit)
                val sessionIdentifier = state.audioBookPlayer.sessionIdentifier ?: return Result.success(Unit)

                dispatch(
                    OfflineActions.Enqueue(
                        SegmentationsRequests.PostAudioPlayerPing.Params(
                            formId = formId,
                            segmentationId = segmentationId,
                            ping = ping,
                            identifier = sessionIdentifier
                        )
                    )
                )
            }
            return Result.success(Unit)
        }
    }

    /**
     * Its result is the asset, or null when the Wi-Fi check skips the fetch or when the client
     * returns nothing.
     */
    class FetchAsset(
        val assetId: String,
        val segmentationId: String,
        val formId: String
    ) : AsyncAction<Asset?>() {

        private val assetsClient: AssetsClient
            get() = get()

        override val coroutineScope: CoroutineScope
            get() = GlobalScope + Dispatchers.Main

        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Asset?> {
            if (
                state.audioBookPlayer.downloadOnlyOnWify && !state.ui.isOnWifi
                && state.isFormFullyDownloaded(formId) != true
            ) {
                return Result.success(null)
            }
            val segmentation = state.segmentations.objects[segmentationId] ?: return Result.failure(IllegalStateException())
            val asset = state.audioBookPlayer.assets[assetId]

            // This check runs before the cache lookup, so even a cached asset is refused when the
            // player holds a different form.
            if (state.audioBookPlayer.formId != formId) return Result.failure(IllegalStateException())
            if (asset != null) return Result.success(asset)

            // Fetched at FOREGROUND priority, unlike FetchAllAsset. A non-null asset is stored via
            // SetAsset before it is returned.
            val result = assetsClient
                .fetchAsset(assetId, segmentationId, formId, AssetsService.Priority.FOREGROUND)
                ?.also { resultAsset ->
                    dispatch(
                        AudioBookPlayerActions.SetAsset(
                            asset = resultAsset,
                            segmentation = segmentation,
                            error = null
                        )
                    )
                }
            return Result.success(result)
        }
    }
}
