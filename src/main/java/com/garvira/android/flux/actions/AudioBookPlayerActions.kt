/*
 * Groups the audiobook player's rekotlin actions as nested classes, each carrying the payload for
 * one state change, while the empty outer class only namespaces them.
 */
package com.garvira.android.flux.actions

import app.asset.Asset
import com.garvira.android.features.audiobook.AudioBookPlaybackPreparer
import com.garvira.android.flux.states.AudioBookPlayerState
import com.garvira.android.models.Segmentation
import org.rekotlin.Action

class AudioBookPlayerActions {
    class StartPositionHasBeenUsed: Action
    /**
     * sentenceId and start may be null, and start defaults to null, so callers can open a form
     * without giving a position.
     */
    data class Open(val formId: String, val sentenceId: Int?, val start: Float? = null): Action
    data class SetAsset(val asset: Asset, val segmentation: Segmentation, val error: Error?): Action

    data class SetStatus(
        val audioBookPlayerStatus: AudioBookPlayerState.Status
    ): Action

    data class SetDuration(val contentDurationMs: Long?): Action
    data class SetCurrentPosition(val currentPositionMs: Long): Action

    data class SetPlaybackSpeed(val playbackSpeed: Float): Action

    data class SetCurrentPlayingIndex(val currentPlayingIndex: Int): Action
    /**
     * standbyTimeMillis is nullable, so a standby can be set without a time.
     */
    data class SetStandby(val standby: AudioBookPlaybackPreparer.StandbyTimers.Standby, val standbyTimeMillis: Long?): Action
    data class SetDownloadOnlyOnWifi(val downloadOnlyOnWifi: Boolean): Action
}
