/*
 * Prepares ExoPlayer playback of an audiobook for a media session and handles its custom commands.
 * A prepare request looks up the chapter asset list (the spine) in store state and rebuilds the
 * playlist only when that list has changed. An unchanged list only seeks to a pending start
 * position. Commands cover scrubbing, playback speed and a standby timer. The start-touch command
 * must come before the stop-touch command, because they share resumeAfterTouch. At most one
 * standby countdown is pending at a time, and release clears both the countdown and the cached
 * spine.
 */
package com.garvira.android.features.audiobook

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getPosition
import com.garvira.android.extensions.getSegmentationId
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.requests.AudioBookRequest
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AudioBookPlaybackPreparer(
    private val player: ExoPlayer,
    private val serviceScope: CoroutineScope
) : MediaSessionConnector.PlaybackPreparer, AppComponent {

    /**
     * Each standby option maps to a label string resource and a countdown duration.
     */
    companion object StandbyTimers {

        enum class Standby {
            DISABLED, FIVE, FIFTEEN, THIRTY, SIXTY, CHAPTERS_END;

            fun getLabelResId(): Int =
                when (this) {
                    DISABLED -> R.string.standby_disabled
                    FIVE -> R.string.standby_five_minutes
                    FIFTEEN -> R.string.standby_fifteen_minutes
                    THIRTY -> R.string.standby_thirty_minutes
                    SIXTY -> R.string.standby_sixty_minutes
                    CHAPTERS_END -> R.string.standby_chapters_end
                }

            /**
             * Durations are in milliseconds, and -1 marks options with no timed countdown; FIFTEEN
             * gives 15 * 60 * 1000 = 900000.
             */
            fun getDurationMillis(): Long =
                when (this) {
                    DISABLED -> -1
                    CHAPTERS_END -> -1
                    FIVE -> 5 * 60 * 1000L
                    FIFTEEN -> 15 * 60 * 1000L
                    THIRTY -> 30 * 60 * 1000L
                    SIXTY -> 60 * 60 * 1000L
                }
        }
    }

    /**
     * Play state captured when a touch starts and restored when it stops; it keeps its last value,
     * initially false, between drags.
     */
    private var resumeAfterTouch = false

    /**
     * Asset list last handed to the player, compared by content to decide whether to rebuild.
     */
    private var spine: List<String>? = null

    private var standbyCountdown: StandbyCountdown? = null

    override fun onPrepare(playWhenReady: Boolean) = Unit

    /**
     * Returns without doing anything unless extras hold both ids and the store has a spine for
     * them.
     */
    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
        if (extras == null) {
            return
        }
        val segmentationId = extras.getSegmentationId() ?: return
        val formId = extras.getFormId() ?: return
        val spine = store.state.getSpine(formId,segmentationId) ?: return
        // This is -1 when mediaId is not in the spine, which skips the seek in the unchanged-spine
        // branch.
        val chapterIndex = spine.indexOf(mediaId)
        val startPosition = store.state.audioBookPlayer.startPosition

        // List equality means the same assets in the same order count as unchanged, so a repeated
        // prepare of the same book only seeks.
        if (this.spine != spine) {
            this.spine = spine

            val mediaSources = spine.map { assetUrl ->
                // One data source per asset, handed out by its factory each time
                val byteArrayDataSource = AudioBookDataSource(assetUrl)
                ProgressiveMediaSource.Factory {
                    byteArrayDataSource
                }
                    .setContinueLoadingCheckIntervalBytes(49152)
                    .createMediaSource(MediaItem.fromUri(Uri.EMPTY))
            }

            // Stops the old playlist now rather than after the asset fetch, which can take a
            // while.
            player.stop()

            // Sources are set only after the fetch request completes; the position is scaled by
            // 1000, so 12.5 becomes 12500 ms.
            serviceScope.launch {
                val request = AudioBookRequest.FetchAsset(mediaId, segmentationId, formId)
                store.dispatch(request)
                request.awaitCompletion()
                player.setMediaSources(mediaSources, chapterIndex, (extras.getPosition() * 1000L).toLong())
                player.prepare()
                player.playWhenReady = playWhenReady
            }
        } else if (startPosition != null && chapterIndex >= 0) {
            player.seekTo(chapterIndex, (startPosition * 1000L).toLong())
            store.dispatch(AudioBookPlayerActions.StartPositionHasBeenUsed())
        }
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) = Unit

    override fun getSupportedPrepareActions(): Long = 113712

    /**
     * Touch and speed commands report true; standby and unknown commands report false.
     */
    override fun onCommand(player: Player, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean =
        when (command) {
            "start_tracking_touch_command" -> {
                this.resumeAfterTouch = player.playWhenReady
                player.playWhenReady = false
                true
            }
            "stop_tracking_touch_command" -> {
                if (extras != null) {
                    // Seeks within the current chapter before playback resumes.
                    player.seekTo(extras.getLong("stop_tracking_touch_param"))
                }
                player.playWhenReady = this.resumeAfterTouch
                true
            }
            "speed_command" -> {
                // Without extras the speed is left unchanged, but the command still reports
                // handled.
                if (extras != null) {
                    val speed = extras.getFloat("speed_param")
                    player.setPlaybackParameters(
                        PlaybackParameters(
                            speed
                        )
                    )
                    store.dispatch(AudioBookPlayerActions.SetPlaybackSpeed(speed))
                }
                true
            }
            "standby_command" -> {
                // Missing extras or a missing key give null, which setStandby treats as disabled.
                val duration = extras?.get("standby_param") as Standby?
                setStandby(duration)
                false
            }
            else -> false
        }

    /**
     * Forces the next prepare to rebuild the playlist even for the same spine.
     */
    fun clearSpine() {
        spine = null
    }

    /**
     * Called when playback is cancelled: no standby timer outlives it, and the next prepare
     * rebuilds the playlist.
     */
    fun release() {
        setStandby(null)
        clearSpine()
    }

    /**
     * Any pending countdown is cancelled first. Only timed options create a new one, with end time
     * now plus duration; THIRTY at time t gives t + 1800000.
     */
    private fun setStandby(standby: Standby?) {
        standbyCountdown?.cancel()

        standbyCountdown = when (standby) {
            null, Standby.DISABLED -> {
                standbyCountdown?.cancel()
                store.dispatch(AudioBookPlayerActions.SetStandby(Standby.DISABLED, null))
                null
            }
            Standby.FIVE, Standby.FIFTEEN, Standby.THIRTY, Standby.SIXTY -> {
                store.dispatch(AudioBookPlayerActions.SetStandby(standby, System.currentTimeMillis() + standby.getDurationMillis()))
                StandbyCountdown(standby)
            }
            // No countdown is created here; only the state is dispatched.
            Standby.CHAPTERS_END -> {
                store.dispatch(AudioBookPlayerActions.SetStandby(Standby.CHAPTERS_END, null))
                null
            }
        }
    }

    /**
     * Constructing the countdown posts it at once, so creating one starts the timer.
     */
    private inner class StandbyCountdown(standby: Standby) : Runnable {
        /**
         * A no-argument Handler binds to the Looper of the thread that constructs it.
         */
        private val handler = Handler()

        init {
            handler.postDelayed(this, standby.getDurationMillis())
        }

        fun cancel() {
            // Each countdown owns its handler, so clearing it drops only this timer.
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * When the timer expires, playback stops and the standby state resets to DISABLED with no
         * end time.
         */
        override fun run() {
            player.stop()
            store.dispatch(AudioBookPlayerActions.SetStandby(Standby.DISABLED, null))
        }
    }
}
