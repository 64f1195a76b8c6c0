/*
 * Keeps the audiobook player's session state. Open starts a new session: it looks up the form's
 * segmentation id in formsMap (null when none is loaded), stores the start sentence and position,
 * sets a session identifier from the current time in milliseconds, and clears assets and the
 * playing index. StartPositionHasBeenUsed clears the start values, so they are applied only once.
 * Other actions set single playback fields. An offline-enqueued player ping is stored as the local
 * ping and also archived under the current segmentation id.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.SegmentationsActions
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioBookPlayerState
import org.rekotlin.Action

object AudioBookPlayerReducer {

    fun reduceAudioBookPlayer(action: Action, state: AppState): AudioBookPlayerState {
        var newState = state.audioBookPlayer

        if (action is AudioBookPlayerActions.Open) {
            newState = newState.copy(
                formId = action.formId,
                segmentationId = state.segmentations.formsMap[action.formId],
                startSentenceId = action.sentenceId,
                startPosition = action.start,
                sessionIdentifier = System.currentTimeMillis().toString(),
                assets = emptyMap(),
                currentPlayingIndex = null)
        } else if (action is AudioBookPlayerActions.StartPositionHasBeenUsed) {
            // Both start values are cleared together, so later reads see no pending start point.
            newState = newState.copy(startSentenceId = null, startPosition = null)
        } else if (action is SegmentationsActions.SetSegmentation) {
            // Ignore segmentations of forms other than the one being played
            if (action.formId != newState.formId)
                return newState

            // The playing index is cleared along with the new segmentation id, so it is not
            // carried over to the new segmentation.
            newState = newState.copy(segmentationId = action.segmentation.id, currentPlayingIndex = null)
        } else if (action is AudioBookPlayerActions.SetStatus) {
            newState = newState.copy(status = action.audioBookPlayerStatus)
        } else if (action is AudioBookPlayerActions.SetDuration) {
            newState = newState.copy(playerDurationMs = action.contentDurationMs)
        } else if (action is AudioBookPlayerActions.SetCurrentPosition) {
            newState = newState.copy(positionMs = action.currentPositionMs)
        } else if (action is AudioBookPlayerActions.SetCurrentPlayingIndex) {
            newState = newState.copy(currentPlayingIndex = action.currentPlayingIndex)
        } else if (action is AudioBookPlayerActions.SetPlaybackSpeed) {
            newState = newState.copy(playbackSpeed = action.playbackSpeed)
        } else if (action is AudioBookPlayerActions.SetAsset) {
            // Assets are keyed by assetId; setting an asset with an existing id replaces the
            // stored one.
            val assets = newState.assets + (action.asset.assetId to action.asset)
            newState = newState.copy(assets = assets)
        } else if (action is AudioBookPlayerActions.SetStandby) {
            newState = newState.copy(
                standby = action.standby,
                standbyTimeMillis = action.standbyTimeMillis)
        } else if (action is AudioBookPlayerActions.SetDownloadOnlyOnWifi) {
            newState = newState.copy(downloadOnlyOnWify = action.downloadOnlyOnWifi)
        } else if (action is OfflineActions.Enqueue) {
            val req = action.actionParams
            // Only ping params are handled; other enqueued requests leave the state unchanged.
            when (req) {
                is SegmentationsRequests.PostAudioPlayerPing.Params -> {
                    newState = newState.copy(localPing = req.ping)
                    val segmentationId = newState.segmentationId
                    if (segmentationId != null) {
                        // Only the latest ping is kept for each segmentation id. When no
                        // segmentation id is set, only localPing is updated.
                        val archivedPings = newState.archivedPings + (segmentationId to req.ping)
                        newState = newState.copy(archivedPings = archivedPings)
                    }
                }
            }
        }

        return newState
    }
}
