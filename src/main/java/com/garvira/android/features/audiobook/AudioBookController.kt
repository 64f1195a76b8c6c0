/*
 * Connects to an audiobook media service through a MediaBrowserCompat as soon as it is built, then
 * drives playback through the session's MediaControllerCompat and sends custom commands for speed,
 * standby and seek-bar touches. Connection callbacks create or drop the controller and toggle the
 * connected flag. Once connected, they run every action queued in pendingActions. A controller
 * callback keeps the latest playback state and metadata, replacing null or id-less values with
 * empty defaults. Most user actions also log an analytics event whose properties are the source's
 * display name merged with any extra properties set by the caller.
 */
package com.garvira.android.features.audiobook

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import app.core.AppComponent

/**
 * The source fixes the "source" value logged with every event from this instance.
 */
class AudioBookController(context: Context, serviceComponent: ComponentName, private val source: PlaybackSource) : AppComponent {
    private var extraProperties: Map<String, Any?>? = null
    private var mediaController: MediaControllerCompat? = null
    private var connected: Boolean = false
    private var playbackState: PlaybackStateCompat = EMPTY_PLAYBACK_STATE
    private var metadata: MediaMetadataCompat = EMPTY_METADATA
    /**
     * This must be declared above mediaBrowser, because Kotlin initialises properties in order and
     * the browser is handed this callback when it is built.
     */
    private val connectionCallback = ConnectionCallback(context)
    /**
     * Callers queue work here while disconnected. onConnected runs the queued actions in order and
     * then empties the list, so each action runs once.
     */
    val pendingActions = mutableListOf<() -> Unit>()
    private val mediaBrowser = MediaBrowserCompat(
        context,
        serviceComponent,
        connectionCallback,
        null
    ).apply { connect() }

    /**
     * This is null until onConnected builds a controller, and null again after suspension or
     * failure. While it is null, every transport call below is skipped through the safe call.
     */
    private val transportControls: MediaControllerCompat.TransportControls?
        get() = mediaController?.transportControls

    val isConnected: Boolean
        get() = connected

    private fun sendCommand(command: String, parameters: Bundle?): Boolean {
        return sendCommandWithResult(command, parameters) { _, _ -> }
    }

    /**
     * Returns true only when the browser reports a connection. The no-argument Handler binds to
     * the calling thread's Looper, so the callback runs on the thread that sent the command.
     */
    private fun sendCommandWithResult(command: String, parameters: Bundle?, callback: (Int, Bundle?) -> Unit): Boolean {
        if (mediaBrowser.isConnected) {
            mediaController?.sendCommand(command, parameters, ResultReceiverCallback(callback, Handler()))
            return true
        }
        return false
    }

    fun stop() {
        transportControls?.stop()
    }

    fun subscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.subscribe(parentId, callback)
    }

    fun unsubscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.unsubscribe(parentId, callback)
    }

    fun disconnect() {
        mediaBrowser.disconnect()
        connected = false
    }

    fun skipToNext() {
        transportControls?.skipToNext()
        // With the map plus operator, the right-hand map wins on duplicate keys. If
        // extraProperties holds "source", it replaces the display name; for example, a "source" of
        // "Deep Link" would overwrite "Mini Player".
        eventReporter.logEvent("Next Chapter", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
    }

    fun startTrackingTouch() {
        sendCommand("start_tracking_touch_command", null)
    }

    fun stopTrackingTouch(position: Long) {
        // The release position goes to the service as a Long under the parameter key, and the
        // event is logged as a seek.
        sendCommand("stop_tracking_touch_command", bundleOf(
            "stop_tracking_touch_param" to position
        ))
        eventReporter.logEvent("Seek", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
    }

    fun pause() {
        transportControls?.pause()
        eventReporter.logEvent("Pause", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
    }

    fun play() {
        transportControls?.play()
        eventReporter.logEvent("Play", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
    }

    fun playFromMediaId(assetId: String, bundle: Bundle?) {
        transportControls?.playFromMediaId(assetId, bundle)
        eventReporter.logEvent("Play", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
    }

    fun skipToPrevious() {
        transportControls?.skipToPrevious()
        eventReporter.logEvent("Previous Chapter", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
    }

    fun seekTo(position: Long, seekSource: SeekSource) {
        transportControls?.seekTo(position)

        // One transport seek is shared by all three sources, and only the logged event name
        // differs.
        when (seekSource) {
            SeekSource.SEEK_BAR -> eventReporter.logEvent("Seek", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
            SeekSource.FAST_FORWARD -> eventReporter.logEvent("Fast Forward", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
            SeekSource.REWIND -> eventReporter.logEvent("Rewind", mapOf("source" to source.displayName) + (extraProperties ?: emptyMap()))
        }
    }

    fun setExtraProperties(d: Map<String, Any?>?) {
        extraProperties = d
    }

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    fun setMetadata(metadata: MediaMetadataCompat) {
        this.metadata = metadata
    }

    fun setPlaybackState(state: PlaybackStateCompat) {
        playbackState = state
    }

    fun setPlaybackSpeed(speed: Float) {
        // Speeds above 2.5x fall back to normal speed
        val speedExtra = Bundle().apply {
            putFloat("speed_param", if (speed > 2.5f) 1.0f else speed)
        }
        sendCommand("speed_command", speedExtra)
        // The event records the requested speed, not the clamped one. For example, a request of
        // 3.0 sends 1.0 to the service but logs 3.0.
        eventReporter.logEvent("Set Playback Speed", mapOf("playback speed" to speed) + (extraProperties ?: emptyMap()))
    }

    fun setStandby(standby: AudioBookPlaybackPreparer.StandbyTimers.Standby) {
        // bundleOf accepts a value only if Bundle can hold its type; otherwise it throws
        // IllegalArgumentException.
        sendCommand("standby_command", bundleOf("standby_param" to standby))
    }

    fun skipToQueueItem(id: Long) {
        transportControls?.skipToQueueItem(id)
    }

    private inner class ConnectionCallback(private val context: Context) : MediaBrowserCompat.ConnectionCallback() {

        override fun onConnected() {
            // The controller can only be built here, because the session token is available only
            // after the browser has connected.
            mediaController = MediaControllerCompat(
                context,
                mediaBrowser.sessionToken
            ).apply { registerCallback(ControllerCallback()) }
            setConnected(true)

            pendingActions.forEach { it.invoke() }
            pendingActions.clear()
        }

        override fun onConnectionSuspended() {
            setConnected(false)
            mediaController = null
        }

        /**
         * This path differs from suspension only in that it also reports an error.
         */
        override fun onConnectionFailed() {
            setConnected(false)
            mediaController = null
            eventReporter.logError("media browser connection error")
        }
    }

    private inner class ControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            setPlaybackState(state ?: EMPTY_PLAYBACK_STATE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // Null metadata, or metadata with no media id, collapses to EMPTY_METADATA. That
            // default stores an empty string rather than null, so it would pass this check if fed
            // back.
            setMetadata(if (metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) == null) EMPTY_METADATA else metadata)
        }

        override fun onSessionDestroyed() {
            // A destroyed session is handled the same way as a suspended connection: the
            // controller is cleared and the flag goes false.
            connectionCallback.onConnectionSuspended()
        }
    }

    companion object {
        /**
         * This state is STATE_NONE at position 0 with playback speed 0.
         */
        private val EMPTY_PLAYBACK_STATE = PlaybackStateCompat.Builder()
            .setState(PlaybackStateCompat.STATE_NONE, 0L, 0f)
            .build()
        private val EMPTY_METADATA = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0L)
            .build()
    }

    enum class PlaybackSource {
        FULL_PLAYER, MINI_PLAYER, NOTIFICATION, AUDIO_TOC;

        val displayName: String?
            get() = when (this) {
                FULL_PLAYER -> "Full Player"
                MINI_PLAYER -> "Mini Player"
                NOTIFICATION -> "Notification"
                // AUDIO_TOC maps to null, so its events carry "source" with a null value.
                AUDIO_TOC -> null
            }
    }

    private class ResultReceiverCallback(private val callback: (Int, Bundle?) -> Unit, handler: Handler?) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            callback.invoke(resultCode, resultData)
        }
    }

    enum class SeekSource {
        SEEK_BAR, FAST_FORWARD, REWIND
    }
}
