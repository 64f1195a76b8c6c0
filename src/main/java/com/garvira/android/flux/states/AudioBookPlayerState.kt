/*
 * Holds the audiobook player's playback state: the form and segmentation playing, start point,
 * pings, assets, status, position, duration, speed, standby timer and download preference.
 */
package com.garvira.android.flux.states

import app.asset.Asset
import com.garvira.android.features.audiobook.AudioBookPlaybackPreparer
import com.garvira.android.models.AudioPing

data class AudioBookPlayerState(
  val formId: String? = null,
  val segmentationId: String? = null,
  val startSentenceId: Int? = null,
  val startPosition: Float? = null,
  val localPing: AudioPing? = null,
  val sessionIdentifier: String? = null,
  val assets: Map<String, Asset> = emptyMap(),
  var archivedPings: Map<String, AudioPing> = emptyMap(),
  val status: Status = Status.IDLE,
  val currentPlayingIndex: Int? = null,
  val positionMs: Long? = null,
  val playerDurationMs: Long? = null,
  val playbackSpeed: Float? = 1.0f,
  val standby: AudioBookPlaybackPreparer.StandbyTimers.Standby = AudioBookPlaybackPreparer.StandbyTimers.Standby.DISABLED,
  val standbyTimeMillis: Long? = null,
  val downloadOnlyOnWify: Boolean = false
) {
  enum class Status {
    LOADING, STOPPED, IDLE, PLAYING, PAUSED
  }
  /**
   * Computed once at construction, so a copy with a new status gets a fresh value; true for
   * LOADING, PLAYING and PAUSED.
   */
  val isActive: Boolean = status == Status.PLAYING || status == Status.PAUSED || status == Status.LOADING
}
