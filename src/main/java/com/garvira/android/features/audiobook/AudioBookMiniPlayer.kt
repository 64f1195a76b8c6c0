/*
 * Compact player view that mirrors the audiobook player state from the store and sends user
 * actions to a media-browser controller. attach opens two lifecycle-bound store connections. One
 * maps AppState to Props and hands new and previous Props to bindProps, which updates only the
 * parts whose inputs changed. The other starts the controller when the player becomes active and
 * disconnects it when inactive. Click listeners capture the Props they were bound with. detach
 * cancels the cover load, disconnects the controller and ends both connections.
 */
package com.garvira.android.features.audiobook

import analytics.formMetadata
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.text.format.DateUtils
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.lifecycle.LifecycleOwner
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.garvira.android.extensions.CoverImages
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioBookPlayerState
import com.garvira.android.models.Form
import com.garvira.android.ui.GarviraPlayPauseImageButton
import app.core.AppComponent
import app.core.AppHolder
import com.garvira.android.R

class AudioBookMiniPlayer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AppComponent {
    /**
     * duration is in milliseconds, while assetDuration and position are in seconds.
     */
    data class Props(
            val currentPlayingIndex: Int?,
            val form: Form?,
            val playerStatus: AudioBookPlayerState.Status,
            val duration: Long,
            val assetDuration: Float,
            val position: Long,
    ) {
        companion object {
            fun fromState(state: AppState): Props {
                val segmentationId = state.audioBookPlayer.segmentationId
                val segmentation = state.segmentations.objects[segmentationId]
                val formId = state.audioBookPlayer.formId
                val currentPlayingIndex = state.audioBookPlayer.currentPlayingIndex
                val spine = state.getSpine(formId, segmentationId)
                // Falls back to the first spine item when the index is missing or out of range
                val currentSpineId = spine?.takeIf { segmentation?.resources != null }?.let {
                    // With a spine of 3 ids, index 1 picks it[1] and index 5 picks it[0].
                    if (currentPlayingIndex != null && it.size > currentPlayingIndex) it[currentPlayingIndex] else it[0]
                }
                return Props(
                        currentPlayingIndex,
                        state.forms.objects[formId],
                        state.audioBookPlayer.status,
                        state.audioBookPlayer.playerDurationMs ?: 0,
                        currentSpineId?.let {
                            segmentation?.resources?.get(it)?.durationSeconds
                        } ?: 0f,
                        (state.audioBookPlayer.positionMs ?: 0) / 1000
                )
            }
        }
    }

    /**
     * Store subscriptions opened by attach and ended by detach.
     */
    private var propsConnection: StoreConnection? = null
    private var activeConnection: StoreConnection? = null
    /**
     * Non-null only between startController and disconnectController.
     */
    private var controller: AudioBookController? = null

    fun bindProps(props: Props, prevProps: Props?) {
        // Rebuilt only when the form changes, since the listener captures props.form.
        if (props.form != prevProps?.form) {
            setOnClickListener {
                // The cover is shared as the "cover" transition element when an AppCompat activity
                // hosts this view; otherwise options stays null.
                val options = context.findAppCompatActivity()?.let {
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                            it,
                            Pair.create(findViewById<ImageView>(R.id.cover), "cover")
                    )
                }
                props.form?.let { AudioBookActivity.openPlayer(context, it, options = options, source = null) }
            }
        }
        // The metadata of both forms is compared by equality, so the controller gets new extras
        // only when it differs; a null form sends null.
        if (props.form?.let { formMetadata(it) } != prevProps?.form?.let { formMetadata(it) }) {
            controller?.setExtraProperties(props.form?.let { formMetadata(it) })
        }
        // A null index leaves the chapter text unchanged; index 0 is shown as page 1.
        if (props.currentPlayingIndex != null && props.currentPlayingIndex != prevProps?.currentPlayingIndex) {
            findViewById<TextView>(R.id.chapter).text =
                    resources.getString(R.string.current_page_1based, props.currentPlayingIndex + 1)
        }
        if (props.assetDuration != prevProps?.assetDuration) {
            // Max and progress are both whole seconds, so 125.7 s gives max 125.
            findViewById<ProgressBar>(R.id.timeline)?.max = props.assetDuration.toInt()
        }
        if (props.position != prevProps?.position) {
            findViewById<ProgressBar>(R.id.timeline)?.progress = props.position.toInt()
            // Remaining time is computed in seconds: 125.7 - 61 = 64.7, which is truncated to 64
            // and formatted as 01:04. It is refreshed only when position changes.
            findViewById<TextView>(R.id.duration).text = resources.getString(
                    R.string.time_remaining,
                    DateUtils.formatElapsedTime((props.assetDuration - props.position).toLong())
            )
        }
        val imageUrl = props.form?.imageUrlOrDefault
        // A null URL keeps the current image; for a new URL the pending request on the cover is
        // cancelled before the new load starts.
        if (imageUrl != null && imageUrl != prevProps?.form?.imageUrlOrDefault) {
            AppHolder.imageLoader.cancelRequest(findViewById<ImageView>(R.id.cover))
            CoverImages.load(AppHolder.imageLoader, imageUrl).into(findViewById<ImageView>(R.id.cover))
        }
        // Rebound on every call so it uses the latest position: from 61 s it seeks to (61 - 30) *
        // 1000 = 31000 ms.
        findViewById<ImageButton>(R.id.seekBackwards).setOnClickListener {
            controller?.seekTo((props.position - 30) * 1000, AudioBookController.SeekSource.REWIND)
        }
        if (props.playerStatus != prevProps?.playerStatus) {
            // STOPPED and PAUSED run the same animation; other statuses leave the button as it is.
            when (props.playerStatus) {
                AudioBookPlayerState.Status.STOPPED -> {
                    findViewById<GarviraPlayPauseImageButton>(R.id.playPause)?.animateToPausePlay()
                }
                AudioBookPlayerState.Status.PLAYING -> {
                    findViewById<GarviraPlayPauseImageButton>(R.id.playPause)?.animateToPlayPause()
                }
                AudioBookPlayerState.Status.PAUSED -> {
                    findViewById<GarviraPlayPauseImageButton>(R.id.playPause)?.animateToPausePlay()
                }
                else -> Unit
            }
            // Replaced only on a status change, so it acts on the status it captured: PLAYING
            // pauses, PAUSED plays, and any other status only starts the drawable animation.
            findViewById<GarviraPlayPauseImageButton>(R.id.playPause)?.setOnClickListener {
                (findViewById<GarviraPlayPauseImageButton>(R.id.playPause)?.drawable as? Animatable2Compat)?.start()
                when (props.playerStatus) {
                    AudioBookPlayerState.Status.PLAYING -> controller?.pause()
                    AudioBookPlayerState.Status.PAUSED -> controller?.play()
                    else -> Unit
                }
            }
        }
    }

    init {
        // Inflates the layout into this view, so every findViewById here looks inside it.
        inflate(context, R.layout.compact_player, this)
        // A TextView marquee scrolls only while the view is selected.
        findViewById<TextView>(R.id.chapter).isSelected = true
    }

    /**
     * Loaded children are ignored; only subscription errors are reported.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
        }
        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            eventReporter.logError("mini audio book player subscription error")
        }
    }

    private fun startController() {
        // Repeated activations keep the running controller.
        if (controller != null) {
            return
        }
        // Subscribes at once, with the same id and callback that disconnectController later
        // unsubscribes.
        controller = AudioBookController(
                context,
                ComponentName(context, AudioBookService::class.java),
                AudioBookController.PlaybackSource.MINI_PLAYER
        ).also { it.subscribe("content_id", subscriptionCallback) }
    }

    private fun disconnectController() {
        // Without a controller these calls do nothing, so detach and onDetachedFromWindow can both
        // run it.
        controller?.unsubscribe("content_id", subscriptionCallback)
        controller?.disconnect()
        controller = null
    }

    fun attach(lifecycleOwner: LifecycleOwner) {
        // Props.fromState maps each new state, and bindProps receives it together with the
        // previous Props.
        propsConnection = store.connect(lifecycleOwner, Props.Companion::fromState, ::bindProps)
        activeConnection = store.connect(
                lifecycleOwner,
                { it.audioBookPlayer.isActive },
                { isActive, _ ->
                    if (isActive) {
                        startController()
                    } else {
                        disconnectController()
                    }
                }
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disconnects even if the store still reports the player active; the store connections
        // stay open until detach.
        disconnectController()
    }

    fun detach() {
        // Cancelled first so a pending cover load does not finish into a detached view.
        AppHolder.imageLoader.cancelRequest(findViewById<ImageView>(R.id.cover))
        disconnectController()
        propsConnection?.terminate()
        propsConnection = null
        activeConnection?.terminate()
        activeConnection = null
    }
}
