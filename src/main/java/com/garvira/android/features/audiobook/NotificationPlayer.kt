/*
 * Wraps an ExoPlayer Player so that transport actions arriving through it, such as play, pause,
 * seek and chapter skips, first log an analytics event tagged with the notification source and
 * then delegate to the wrapped player. The logged properties merge the source name with metadata
 * for the form currently tied to the audiobook player, looked up from app state on every call.
 */
package com.garvira.android.features.audiobook

import app.core.AppComponent
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.Player

class NotificationPlayer(player: Player) : ForwardingPlayer(player), AppComponent {
    private val source = AudioBookController.PlaybackSource.NOTIFICATION

    override fun seekToPrevious() {
        // The event is logged before delegating, so it is recorded even if the wrapped player then
        // ignores the command.
        eventReporter.logEvent("Previous Chapter", mapOf("source" to source.displayName) + (formProperties ?: emptyMap()))
        super.seekToPrevious()
    }

    override fun seekToNext() {
        eventReporter.logEvent("Next Chapter", mapOf("source" to source.displayName) + (formProperties ?: emptyMap()))
        super.seekToNext()
    }

    override fun seekForward() {
        eventReporter.logEvent("Fast Forward", mapOf("source" to source.displayName) + (formProperties ?: emptyMap()))
        super.seekForward()
    }

    override fun seekBack() {
        eventReporter.logEvent("Rewind", mapOf("source" to source.displayName) + (formProperties ?: emptyMap()))
        super.seekBack()
    }

    override fun play() {
        eventReporter.logEvent("Play", mapOf("source" to source.displayName) + (formProperties ?: emptyMap()))
        super.play()
    }

    override fun pause() {
        eventReporter.logEvent("Pause", mapOf("source" to source.displayName) + (formProperties ?: emptyMap()))
        super.pause()
    }

    private val formProperties: Map<String, Any?>?
        get() {
            // This returns null when no form exists for the current formId, and events then carry
            // only the source.
            val form = store.state.forms.objects[store.state.audioBookPlayer.formId]
            return form?.let { analytics.formMetadata(it) }
        }
}
