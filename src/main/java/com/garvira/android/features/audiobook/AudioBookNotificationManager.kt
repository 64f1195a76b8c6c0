/*
 * Builds the audiobook media notification on ExoPlayer's PlayerNotificationManager, with its title
 * and chapter text read from the global store's audioBookPlayer state each time the notification
 * asks for them. The cover image is loaded on serviceScope and handed back through the
 * BitmapCallback, cached by its URI so unchanged covers are returned at once. A custom bookmark
 * action takes the current form, segmentation, spine entry and player position, enqueues an
 * offline bookmark request and shows a toast. The init block creates the channel before building
 * the manager. showNotification and hideNotification attach or detach the player, which shows or
 * removes the notification.
 */
package com.garvira.android.features.audiobook

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.models.QuoteRef
import app.core.AppComponent
import app.core.AppHolder
import app.core.NotificationChannelType
import app.core.ServiceType
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.garvira.android.R
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.ui.R as ExoUiR

class AudioBookNotificationManager(
    context: Context,
    private val player: ExoPlayer,
    private val serviceScope: CoroutineScope,
    sessionToken: MediaSessionCompat.Token,
    notificationListener: PlayerNotificationManager.NotificationListener,
) : AppComponent {

    /**
     * Inner so it can share the outer updateJob; every getter reads the store on each call, so the
     * text follows the state at refresh time.
     */
    inner class DescriptionAdapter(
        private val controller: MediaControllerCompat,
    ) : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): String =
            store.state.forms.objects[store.state.audioBookPlayer.formId]?.title ?: ""

        override fun createCurrentContentIntent(player: Player): PendingIntent? = controller.sessionActivity

        override fun getCurrentContentText(player: Player): String {
            val segmentationId = store.state.audioBookPlayer.segmentationId
            // Gives an empty string when nothing is playing, or when the segmentation or chapter
            // title is missing.
            val index = store.state.audioBookPlayer.currentPlayingIndex ?: return ""
            return store.state.segmentations.objects[segmentationId]?.chapters?.get(index)?.title
                ?: ""
        }

        /**
         * Cache keyed on the cover URI; lastBitmap stays null until a load succeeds.
         */
        private var lastUri: Uri? = null
        var lastBitmap: Bitmap? = null

        /**
         * Returns the cached bitmap if the URI is unchanged and loaded; otherwise starts a load
         * and returns null until the callback arrives. Example: first call with URI A misses,
         * loads and returns null; a later call with A returns the bitmap. If the load failed,
         * lastBitmap is null, so the next call with A loads again.
         */
        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            val formId = store.state.audioBookPlayer.formId
            val uri = if (formId != null) {
                store.state.forms.objects[formId]?.imageUrlOrDefault?.let(Uri::parse)
            } else {
                null
            }
            when {
                uri == lastUri && lastBitmap != null -> return lastBitmap
                else -> {
                    lastUri = uri
                    // Cancelling stops an older, slower load from overwriting lastBitmap or
                    // calling back after the newer cover.
                    updateJob?.cancel()

                    updateJob = serviceScope.launch {
                        lastBitmap = uri?.let { resolveUriAsBitmap(uri = it) }
                        lastBitmap?.let { b ->
                            callback.onBitmap(b)
                        }
                    }
                }
            }
            return null
        }

        /**
         * The blocking get() runs on the IO dispatcher; any failure yields null, and transient
         * network errors are not logged.
         */
        private suspend fun resolveUriAsBitmap(uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
            try {
                AppHolder.imageLoader.load(uri).get()
            } catch (e: Exception) {
                if (!e.isTransientNetworkError) {
                    eventReporter.logError("audio notification bitmap failure", e)
                }
                null
            }
        }
    }

    class ActionReceiver(private val context: Context) : PlayerNotificationManager.CustomActionReceiver, AppComponent {
        /**
         * Bookmark is the only custom action offered.
         */
        override fun getCustomActions(player: Player): List<String> = mutableListOf(ACTION_BOOKMARK)

        override fun createCustomActions(
            context: Context,
            instanceId: Int,
        ): Map<String, NotificationCompat.Action> {
            // The broadcast intent carries no extras; the fixed request code REQUEST_CODE_BOOKMARK
            // means every call builds a matching PendingIntent, and FLAG_IMMUTABLE is applied only
            // from API 23 on.
            val intent = Intent(ACTION_BOOKMARK)
            val flags =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    REQUEST_CODE_BOOKMARK,
                    intent,
                    flags
                )

            return mapOf(
                ACTION_BOOKMARK to NotificationCompat.Action(
                    R.drawable.ic_bookmark,
                    context.getString(R.string.media_notification_bookmark),
                    pendingIntent
                )
            )
        }

        /**
         * Returns silently when formId or segmentationId is missing; spineValue falls back to null
         * when there is no playing index or no spine.
         */
        override fun onCustomAction(player: Player, action: String, intent: Intent) {
            if (action == ACTION_BOOKMARK) {
                val audioBookState = store.state.audioBookPlayer
                val formId = audioBookState.formId ?: return
                val segmentationId = audioBookState.segmentationId ?: return
                val spine = store.state.getSpine(formId = formId, segmentationId = segmentationId)
                val spineIndex = audioBookState.currentPlayingIndex
                val spineValue =
                    if (spineIndex == null) null else spine?.get(spineIndex)
                // Integer division truncates to whole seconds, e.g. 125,900 ms gives 125.
                val offsetSeconds = player.currentPosition / 1000L
                // The request goes through the offline queue, so the toast only says the bookmark
                // was enqueued, not posted.
                store.dispatch(
                    OfflineActions.Enqueue(
                        actionParams = BookmarksRequests.FetchQuoteAndPost.Params(
                            QuoteRef(
                                formId,
                                segmentationId,
                                0,
                                spineValue,
                                offsetSeconds,
                            ),
                            null,
                        )
                    )
                )
                store.dispatch(FeedbackAction.ShowToast(textResId = R.string.bookmark_enqueued))
            }
        }

        companion object {
            const val ACTION_BOOKMARK = "bookmark"
            const val REQUEST_CODE_BOOKMARK = 100
        }
    }

    class PlaybackNotificationManager(
        context: Context,
        channelId: String,
        notificationId: Int,
        descriptionAdapter: DescriptionAdapter,
        notificationListener: PlayerNotificationManager.NotificationListener,
        actionReceiver: ActionReceiver,
    ) : PlayerNotificationManager(
            context,
            channelId,
            notificationId,
            descriptionAdapter,
            notificationListener,
            actionReceiver,
            ExoUiR.drawable.exo_notification_small_icon,
            ExoUiR.drawable.exo_notification_play,
            ExoUiR.drawable.exo_notification_pause,
            ExoUiR.drawable.exo_notification_stop,
            ExoUiR.drawable.exo_notification_rewind,
            ExoUiR.drawable.exo_notification_fastforward,
            ExoUiR.drawable.exo_notification_previous,
            ExoUiR.drawable.exo_notification_next,
            null
        ) {
        /**
         * Builds the compact view as play or pause, then rewind, then fast-forward. Example:
         * actionNames [rewind, pause, ffwd] while playing gives pauseIndex 1, rewindIndex 0 and
         * nextIndex 2, so the result is [1, 0, 2].
         */
        override fun getActionIndicesForCompactView(actionNames: List<String>, player: Player): IntArray {
            val playControlIndices: MutableList<Int> = mutableListOf()
            // These strings must match the action names in the list; any that are absent give -1
            // and are left out.
            val pauseIndex = actionNames.indexOf("com.google.android.exoplayer.pause")
            val playIndex = actionNames.indexOf("com.google.android.exoplayer.play")
            val isPlaying = player.isPlaying
            // Only one of pause or play is added, chosen by isPlaying, so the compact view never
            // shows both.
            if (pauseIndex != -1 && isPlaying) {
                playControlIndices.add(pauseIndex)
            } else if (playIndex != -1 && !isPlaying) {
                playControlIndices.add(playIndex)
            }

            val rewindIndex = actionNames.indexOf("com.google.android.exoplayer.rewind")
            val nextIndex = actionNames.indexOf("com.google.android.exoplayer.ffwd")

            // Rewind and fast-forward indices are added only when indexOf found them.
            if (rewindIndex != -1) playControlIndices.add(rewindIndex)
            if (nextIndex != -1) playControlIndices.add(nextIndex)

            return playControlIndices.toIntArray()
        }
    }

    /**
     * Detaching the player removes the notification.
     */
    fun hideNotification() {
        playbackNotificationManager.setPlayer(
            null
        )
    }

    fun showNotification() {
        playbackNotificationManager.setPlayer(
            NotificationPlayer(player)
        )
    }

    /**
     * Assigned once in init; its declaration and updateJob's stay above the init block so they are
     * declared before it runs.
     */
    private val playbackNotificationManager: PlaybackNotificationManager
    private var updateJob: Job? = null

    init {
        val mediaController = MediaControllerCompat(context, sessionToken)
        // The channel is created before the manager is built so the notification has a channel to
        // post to.
        NotificationUtil.createNotificationChannel(
            context,
            NotificationChannelType.AUDIO_BOOKS.getChannelId(),
            R.string.media_notification_channel_title,
            R.string.media_notification_channel_desc,
            2,
        )
        // The service type code is used as the notification id, together with the audiobook
        // channel id.
        playbackNotificationManager =
            PlaybackNotificationManager(
                context,
                NotificationChannelType.AUDIO_BOOKS.getChannelId(),
                ServiceType.AUDIO_BOOK_SERVICE.getCode(),
                DescriptionAdapter(mediaController),
                notificationListener,
                ActionReceiver(context)
            ).apply {
                // Turns off stop, next, previous and the chronometer, so the notification shows
                // play or pause, rewind, fast-forward and the bookmark action.
                setUseStopAction(false)
                setUseNextAction(false)
                setUsePreviousAction(false)
                setUseChronometer(false)
                setMediaSessionToken(sessionToken)
                // Replaces the ExoPlayer small icon passed to the constructor.
                setSmallIcon(R.mipmap.notification_placeholder)
            }
    }
}
