/*
 * Runs audiobook playback as a media browser service: it owns an ExoPlayer, exposes it through a
 * MediaSession and MediaSessionConnector, and mirrors the player's status, index, duration and
 * position into the store. onCreate wires the pieces in order: player and listener, position
 * tracker, session and token, notification manager, then the connector with its queue navigator
 * and preparer. Progress reaches the server as pings, sent on state changes and every 10 seconds
 * of play. Foreground status follows the playback notification's posted and cancelled callbacks.
 * onDestroy releases the session, the player, the tracker's callbacks and the coroutine scope.
 */
package com.garvira.android.features.audiobook

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media.MediaBrowserServiceCompat

import com.garvira.android.extensions.createDeepLinkPendingIntent
import com.garvira.android.features.audiobook.AudioBookPlaybackPreparer.StandbyTimers.Standby.CHAPTERS_END
import com.garvira.android.features.audiobook.AudioBookPlaybackPreparer.StandbyTimers.Standby.DISABLED
import com.garvira.android.features.book.BookFragment
import com.garvira.android.flux.actions.AudioBookPlayerActions.SetCurrentPlayingIndex
import com.garvira.android.flux.actions.AudioBookPlayerActions.SetCurrentPosition
import com.garvira.android.flux.actions.AudioBookPlayerActions.SetDuration
import com.garvira.android.flux.actions.AudioBookPlayerActions.SetStandby
import com.garvira.android.flux.actions.AudioBookPlayerActions.SetStatus
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.AudioBookRequest
import com.garvira.android.flux.states.AudioBookPlayerState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.EpochTimestamp

import app.core.AppComponent
import app.core.Logger
import app.core.NotificationChannelType
import app.core.ServiceType

import com.garvira.android.R

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import org.koin.core.parameter.parametersOf

class AudioBookService : MediaBrowserServiceCompat(), AppComponent {
    /**
     * Resolved lazily from Koin with this service as the parameter, so the player is created on
     * its first access in onCreate.
     */
    private val player: ExoPlayer by getKoin().inject { parametersOf(this) }

    private lateinit var notificationManager: AudioBookNotificationManager
    private val audioAttributes = AudioAttributes.Builder().setContentType(2).setUsage(1).build()
    private val job = SupervisorJob()
    /**
     * Main-thread scope under a SupervisorJob, so one failed child does not cancel its siblings;
     * it is shared with the preparer and the notification manager and is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaSessionConnector: MediaSessionConnector
    /**
     * Built on first use, which is setPlaybackPreparer in onCreate, by which point the player
     * already exists.
     */
    private val controller by lazy { AudioBookPlaybackPreparer(player, scope) }

    private val listener = PlayerListener()

    private var positionTracker: PositionTracker? = null
    /**
     * Records whether startForeground is in effect, so that each posted ongoing notification does
     * not promote the service again; it is cleared on pause and in cancelPlayback.
     */
    private var isForeground = false

    override fun onCreate() {
        super.onCreate()
        NotificationChannelType.END_BOOK.createChannel(this)

        player.setAudioAttributes(audioAttributes, true)
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(listener)
        positionTracker?.cancelCallbacks()
        // Constructing the tracker starts its 500 ms polling immediately through its init block.
        positionTracker = PositionTracker(player)

        // Wraps this package's launch intent as the session activity; it is immutable on API 23
        // and above and uses no flags below that, and it is null when no launch intent exists.
        val activity = packageManager?.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(
                this, 0,
                it,
                if (SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE
                else 0
            )
        }

        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setSessionActivity(activity)
            setActive(true)
        }.also {
            // Browser clients connect through this token, so it is published as soon as the
            // session exists.
            sessionToken = it.sessionToken
        }

        // Its posted and cancelled callbacks go to NotificationListener, which drives foreground
        // state and teardown.
        notificationManager = AudioBookNotificationManager(
            this, player, scope, mediaSession.sessionToken, NotificationListener()
        )

        mediaSessionConnector = MediaSessionConnector(mediaSession).apply {
            // Titles for each timeline window come from the spine of the form and segmentation
            // currently in the store, read at call time; windowIndex 2 takes spine[2], and a
            // missing spine or entry gives an empty title.
            setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
                override fun getMediaDescription(
                    player: Player,
                    windowIndex: Int
                ): MediaDescriptionCompat {
                    val state = store.state
                    val audioBookPlayer = state.audioBookPlayer
                    val spine =
                        state.getSpine(audioBookPlayer.formId, audioBookPlayer.segmentationId)
                    val index = spine?.get(windowIndex) ?: ""
                    return MediaDescriptionCompat.Builder()
                        .setTitle(index)
                        .build()
                }
            })
            setPlayer(player)
            setPlaybackPreparer(controller)
        }
    }

    override fun onDestroy() {
        mediaSession.apply {
            setActive(false)
            release()
        }
        player.removeListener(listener)
        player.release()
        positionTracker?.cancelCallbacks()
        // Cancels any coroutines still running in scope, including those started by the preparer
        // and the notification manager.
        job.cancel()
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        // Every client gets the same root "/", whatever its package or uid.
        return BrowserRoot("/", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        // Browsing always returns an empty list; playback is driven through the session and the
        // preparer instead.
        result.sendResult(mutableListOf())
    }

    private inner class PlayerListener : Player.Listener {
        /**
         * Limits the end dialog or notification to one per ended playback; it is reset when the
         * player next becomes ready.
         */
        private var endDialogShown: Boolean = false

        // Playback states: 1 idle, 2 buffering, 3 ready, 4 ended
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                1 -> store.dispatch(SetStatus(AudioBookPlayerState.Status.IDLE))
                2 -> store.dispatch(SetStatus(AudioBookPlayerState.Status.LOADING))
                3 -> {
                    endDialogShown = false
                    notificationManager.showNotification()
                    store.dispatch(SetCurrentPlayingIndex(player.currentMediaItemIndex))

                    if (playbackState == 3 && !playWhenReady) {
                        // Paused at ready, the service leaves the foreground but keeps its
                        // notification, so the system may stop it.
                        stopForeground(false)
                        isForeground = false
                    }

                    store.dispatch(SetDuration(player.duration))
                    if (playWhenReady) {
                        store.dispatch(SetStatus(AudioBookPlayerState.Status.PLAYING))
                    } else {
                        store.dispatch(SetStatus(AudioBookPlayerState.Status.PAUSED))
                    }

                    // A ping is sent on every ready transition, whether playing or paused.
                    postPing(store.state.audioBookPlayer)
                }
                4 -> {
                    // The ping is sent before the status becomes STOPPED, so the final position is
                    // recorded.
                    postPing(store.state.audioBookPlayer)
                    store.dispatch(SetStatus(AudioBookPlayerState.Status.STOPPED))

                    // When the form is not in the store, the end of playback only updates status
                    // and ping.
                    val form = store.state.forms.objects[store.state.audioBookPlayer.formId]

                    if (form != null) {
                        if (form.sample) {
                            // A null activity, or one that is not a LifecycleOwner, yields null,
                            // which counts as not resumed and leads to the notification path.
                            val isResumed = (store.state.ui.currentActivity as? LifecycleOwner)
                                ?.lifecycle
                                ?.currentState
                                ?.isAtLeast(Lifecycle.State.RESUMED)
                            // In the foreground the store shows a dialog; otherwise a notification
                            // is posted on the END_BOOK channel, deep-linking to the book screen
                            // and dismissed when tapped.
                            if (isResumed == true && !endDialogShown) {
                                store.dispatch(FeedbackAction.ShowEndAudioBookSampleDialog(form.id))
                                endDialogShown = true
                            } else if (!endDialogShown) {
                                // Using the fixed END_BOOK code as the id means a later end
                                // notification replaces the earlier one instead of stacking.
                                NotificationManagerCompat.from(this@AudioBookService).notify(
                                    ServiceType.END_BOOK.getCode(),
                                    NotificationCompat.Builder(this@AudioBookService, NotificationChannelType.END_BOOK.getChannelId())
                                        .setContentTitle(getString(R.string.audiobook_sample_end_title))
                                        .setContentText(
                                            getString(
                                                R.string.audiobook_sample_end_text,
                                                form.title
                                            )
                                        )
                                        .setSmallIcon(R.drawable.ic_notification)
                                        .setAutoCancel(true)
                                        .setContentIntent(
                                            this@AudioBookService.createDeepLinkPendingIntent(
                                                R.id.bookFragment,
                                                BookFragment.createArguments(form.id)
                                            )
                                        )
                                        .build()
                                )
                            }
                        } else {
                            // Same flow as the sample branch, but with the full-book dialog and
                            // strings.
                            val isResumed = (store.state.ui.currentActivity as? LifecycleOwner)
                                ?.lifecycle
                                ?.currentState
                                ?.isAtLeast(Lifecycle.State.RESUMED)
                            if (isResumed == true && !endDialogShown) {
                                store.dispatch(FeedbackAction.ShowEndAudioBookDialog(form.id))
                                endDialogShown = true
                            } else if (!endDialogShown) {
                                NotificationManagerCompat.from(this@AudioBookService).notify(
                                    ServiceType.END_BOOK.getCode(),
                                    NotificationCompat.Builder(this@AudioBookService, NotificationChannelType.END_BOOK.getChannelId())
                                        .setContentTitle(getString(R.string.audiobook_end_title))
                                        .setContentText(
                                            getString(
                                                R.string.audiobook_end_text,
                                                form.title
                                            )
                                        )
                                        .setSmallIcon(R.drawable.ic_notification)
                                        .setAutoCancel(true)
                                        .setContentIntent(
                                            this@AudioBookService.createDeepLinkPendingIntent(
                                                R.id.bookFragment,
                                                BookFragment.createArguments(form.id)
                                            )
                                        )
                                        .build()
                                )
                            }
                        }
                    }
                }
                else -> notificationManager.hideNotification()
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Errors are only logged; no status is dispatched, so the store keeps its last status.
            eventReporter.logError("Exoplayer error", error)
        }

        override fun onPositionDiscontinuity(reason: Int) {
            super.onPositionDiscontinuity(reason)
            // Every discontinuity refreshes the playing index, covering seeks and chapter changes
            // between tracker ticks.
            store.dispatch(SetCurrentPlayingIndex(player.currentMediaItemIndex))
            // With standby set to CHAPTERS_END and a reason code of 0, playback stops at this
            // chapter change and standby is reset to DISABLED with no value, so it fires only
            // once.
            if (reason == 0 &&
                store.state.audioBookPlayer.standby == CHAPTERS_END
            ) {
                player.stop()
                store.dispatch(SetStandby(DISABLED, null))
            }
        }
    }

    private inner class PositionTracker(
        private val player: ExoPlayer
    ) : Runnable, AppComponent {

        /**
         * The no-argument Handler binds to the looper of the constructing thread, which is the
         * main thread here because the tracker is created in onCreate.
         */
        private val handler = Handler()

        init {
            handler.post(this)
        }

        private fun checkPosition() {
            val state = store.state
            val audioBookPlayer = state.audioBookPlayer
            val now = EpochTimestamp.now.milliseconds
            // A null local ping counts as time 0, so the first check during play sends a ping; for
            // example, lastPing 1_000_000 and now 1_009_999 give 9_999 and no ping, while now
            // 1_010_000 sends one.
            val lastPing = audioBookPlayer.localPing?.timestamp?.milliseconds ?: 0L
            if (now - lastPing >= 10000) {
                postPing(audioBookPlayer)
            }
        }

        override fun run() {
            // Position and index are pushed on every tick, even while paused; pings are sent only
            // while playing.
            store.dispatch(SetCurrentPosition(player.currentPosition))
            store.dispatch(SetCurrentPlayingIndex(player.currentMediaItemIndex))

            if (player.isPlaying) {
                checkPosition()
            }

            // Re-posts itself every 500 ms until cancelCallbacks runs, giving about two store
            // updates per second.
            handler.postDelayed(this, 500)
        }

        /**
         * Passing null removes every pending post on this handler, which ends the polling loop.
         */
        fun cancelCallbacks() {
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * The parameter supplies only formId and segmentationId; the spine entry at the current media
     * item index becomes the ping id, and the position is converted to whole seconds (65_432 ms
     * becomes 65). Nothing is sent when the spine or the entry is null.
     */
    private fun postPing(state: AudioBookPlayerState) {
        val spine = store.state.getSpine(state.formId, state.segmentationId)?.let { list ->
            list[player.currentMediaItemIndex]?.let { id ->
                AudioPing(
                    id,
                    player.currentPosition / 1_000L,
                    timestamp = EpochTimestamp.now
                )
            }
        }

        spine?.let {
            store.dispatch(AudioBookRequest.PostPing(it))
        }
    }

    private inner class NotificationListener : PlayerNotificationManager.NotificationListener {
        /**
         * Any cancellation, whether or not the user dismissed it, tears playback down.
         */
        override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
            cancelPlayback()
        }

        override fun onNotificationPosted(
            notificationId: Int,
            notification: Notification,
            ongoing: Boolean
        ) {
            // Only ongoing notifications promote the service; calling startForegroundService first
            // makes it a started service, which must then call startForeground with this
            // notification.
            if (ongoing && !isForeground) {
                Logger.log("AudioBookService onNotificationPosted")
                ContextCompat.startForegroundService(
                    applicationContext, Intent(
                        applicationContext,
                        this@AudioBookService.javaClass
                    )
                )
                startForeground(notificationId, notification)
                isForeground = true
            }
        }

        /**
         * Releases the preparer, removes the foreground notification, stops the service and then
         * stops the player, leaving the player instance itself for onDestroy to release.
         */
        private fun cancelPlayback() {
            controller.release()
            stopForeground(true)
            isForeground = false
            stopSelf()
            player.stop()
        }
    }
}
