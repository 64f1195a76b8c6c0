/*
 * Renders a full-screen audiobook player from store state and sends user input to an
 * AudioBookController bound to AudioBookService. Props.fromState flattens AppState into one
 * snapshot. render compares it with the previous snapshot, updates only the views whose inputs
 * changed, and reattaches click listeners that capture the current props. Each render also calls
 * saveLastPosition, which asks the controller to play from a start sentence, an archived ping or
 * the segmentation's last ping. savePosition runs that request at once when the controller is
 * connected and otherwise queues it in controller.pendingActions. The browser subscription lives
 * from onStart to onStop, the controller is disconnected in onDestroyView, and a StandbyTimer
 * refreshes the sleep countdown every second until cancelled.
 */
package com.garvira.android.features.audiobook

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.garvira.android.R
import com.garvira.android.extensions.formatTimeRemaining
import com.garvira.android.extensions.getAutoPlay
import com.garvira.android.extensions.openAppSettings
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setPosition
import com.garvira.android.extensions.setSegmentationId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioBookPlayerState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.Form
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.CircularProgressView
import com.garvira.android.ui.GarviraPlayPauseImageButton
import com.garvira.android.ui.PlaybackSpeedFragment
import com.garvira.android.ui.StandbyBottomSheet
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import analytics.formMetadata
import analytics.AnalyticsTracker
import app.image.ImageUrls
import app.core.AppHolder.imageLoader as picasso
import java.text.DecimalFormat
import java.text.NumberFormat
import kotlin.math.min
import kotlin.math.roundToInt

/** Extended audio player fragment. */
class AudioBookPlayerFragment : StoreFragment<AudioBookPlayerFragment.Props>(R.layout.fragment_audio_book_player) {

    /**
     * Built on first access, so it must not be touched before the fragment is attached:
     * requireContext throws otherwise. FULL_PLAYER tells the controller which screen drives
     * playback.
     */
    private val controller: AudioBookController by lazy {
        AudioBookController(
            context = requireContext(),
            serviceComponent = ComponentName(requireContext(), AudioBookService::class.java),
            source = AudioBookController.PlaybackSource.FULL_PLAYER
        )
    }

    /**
     * Passed to both subscribe and unsubscribe, so the same instance must be kept for removal to
     * match. Loaded children are ignored, and subscription errors are only logged.
     */
    private val browserCallback = object : MediaBrowserCompat.SubscriptionCallback() {

        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            // no-op
        }

        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            eventReporter.logError("audio book player subscription error")
        }

    }

    /**
     * Whether the initial playback position has already been sent to the controller.
     */
    private var sentInitialPosition = false
    /**
     * Refreshed from the first spine entry of the current segmentation on every saveLastPosition
     * call.
     */
    private var firstSpineId: String? = null
    /**
     * At most one countdown runs. It is replaced when standbyTimeMillis changes, and cancelled in
     * onStop, in onDestroyView, or when render sees CHAPTERS_END or DISABLED.
     */
    private var standbyTimer: StandbyTimer? = null
    /**
     * Stops render from dispatching the wifi snackbar again on every props change. It is set
     * before dispatch and in onShown, and reset in onDismissed.
     */
    private var snackbarShown = false
    /**
     * Captured in onShown so that render and onStop can dismiss the snackbar that is actually on
     * screen.
     */
    private var snackbar: Snackbar? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar(activity, view)

        // onPlayPauseClick casts this drawable to Animatable2Compat to run the transition. Without
        // an animated drawable the cast yields null and no animation plays.
        view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play).setImageDrawable(
            AnimatedVectorDrawableCompat.create(view.context, R.drawable.avd_pause_to_play)
        )

        // Slider values are milliseconds, because render sets valueTo to assetDuration * 1000. On
        // release the final value is truncated to Long and handed to the controller.
        view.findViewById<Slider>(R.id.slider).addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                controller.startTrackingTouch()
            }

            override fun onStopTrackingTouch(slider: Slider) {
                controller.stopTrackingTouch(slider.value.toLong())
            }
        })
        // The label shows the slider position as elapsed time. For example, 125000f becomes 125
        // seconds, shown as "02:05".
        view.findViewById<Slider>(R.id.slider).setLabelFormatter {
            formatTime(it)
        }
        view.findViewById<MaterialButton>(R.id.timersButton).setOnClickListener {
            showStandbySheet(it)
        }
        // Runs once the lifecycle reaches STARTED. Auto-play is added to controller.pendingActions
        // rather than called directly; this is the same queue savePosition uses when the
        // controller is not connected.
        lifecycleScope.launchWhenStarted {
            if (arguments?.getAutoPlay() == true) {
                controller.pendingActions.add {
                    controller.play()
                }
            }
        }
    }

    /**
     * Only an AppCompatActivity host gets the toolbar back navigation; any other host leaves the
     * toolbar untouched.
     */
    private fun setupToolbar(activity: FragmentActivity?, view: View) {
        if (activity !is AppCompatActivity) {
            return
        }
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)
    }

    override fun onStart() {
        super.onStart()

        invalidateStore()
        // The id and callback used here must match the unsubscribe call in onStop.
        controller.subscribe("content_id", browserCallback)
    }

    override fun onStop() {
        super.onStop()
        controller.unsubscribe("content_id", browserCallback)
        // Dismissing fires the snackbar callback, which resets snackbarShown, so a later render
        // can show the wifi notice again.
        snackbar?.dismiss()
        snackbar = null

        // A null timer means the next render with a standbyTimeMillis will see a different target
        // and start a new countdown.
        standbyTimer?.cancel()
        standbyTimer = null
    }

    /**
     * Called on every render. When downloads are wifi-only, the device is off wifi and the current
     * asset is not downloaded, nothing is loaded. Otherwise an explicit start sentence is sent
     * first, and an initial position is sent only until sentInitialPosition becomes true.
     */
    private fun saveLastPosition(props: Props) {
        // Downloads are restricted to wifi, we are not on wifi and the current
        // asset is not downloaded: do not load anything
        if (props.downloadOnlyOnWifi && !props.isOnWifi && !props.currentAssetIsDownloaded) {
            // If the service is connected, stop it
            if (controller.isConnected) {
                controller.stop()
            }
            return
        }

        // Prepare the player with the last segment played
        val segmentation = props.segmentation
        firstSpineId = segmentation?.spine?.firstOrNull()
        // This request does not depend on sentInitialPosition. It is sent on every render where
        // both startSentenceId and startPosition are set, with the asset found through
        // assetForAudioSentence.
        if (props.startSentenceId != null && props.startPosition != null) {
            savePosition(
                formId = props.form?.id,
                segmentation = segmentation,
                assetId = segmentation?.assetForAudioSentence(props.startSentenceId),
                position = props.startPosition
            )
        }
        if (!sentInitialPosition) {
            // The archived ping wins when the library item has no timestamp or the archived ping
            // is at least as recent. For example, archived 200 against library 150 uses the
            // archived ping, while archived 100 against 150 falls through to the segmentation's
            // last ping.
            val archivedPing = props.form?.libraryItem?.pings?.last
            val archivedPingTimestamp = archivedPing?.at
            val assetId: String?
            val position: Float?
            if (props.archivedPing != null && (archivedPingTimestamp == null || props.archivedPing.timestamp >= archivedPingTimestamp)) {
                position = props.archivedPing.position.toFloat()
                assetId = props.archivedPing.assetId
            } else if (segmentation != null) {
                // With a segmentation, position is never null: with no last ping, playback starts
                // at 0f with a null asset, and savePosition turns that null asset into the first
                // spine entry.
                position = segmentation.lastPing?.positionSeconds ?: 0f
                assetId = segmentation.lastPing?.assetId
            } else {
                // Without a segmentation, there is nothing to play from and no request is sent.
                position = null
                assetId = null
            }
            if (position != null) {
                savePosition(
                    formId = props.form?.id,
                    segmentation = segmentation,
                    assetId = assetId,
                    position = position
                )
            }
        }
    }

    override fun render(props: Props, previous: Props?) {
        // Props is a data class, so this structural equality skips a render when every field
        // matches.
        if (props == previous) {
            return
        }

        val view = view ?: return

        // Show a snackbar communicating we are waiting for a wifi connection
        // to download because of user preference and the fact that it's not
        // downloaded yet
        if (
            !snackbarShown &&
            !props.currentAssetIsDownloaded &&
            props.downloadOnlyOnWifi &&
            !props.isOnWifi
        ) {
            // Set before dispatch so that a render arriving before onShown does not queue a second
            // snackbar.
            snackbarShown = true
            store.dispatch(FeedbackAction.ShowSnackbar(
                textResId = R.string.audio_book_player_snackbar_waiting_for_wifi,
                duration = FeedbackAction.ShowSnackbar.Duration.Indefinite,
                actionTextResId = R.string.audio_book_action_settings,
                onActionClicked = {
                    openAppSettings(view.context)
                },
                snackbarCallback = object : Snackbar.Callback() {
                    override fun onDismissed(snackbar: Snackbar?, event: Int) {
                        super.onDismissed(snackbar, event)
                        snackbarShown = false
                        this@AudioBookPlayerFragment.snackbar = null
                    }

                    override fun onShown(snackbar: Snackbar?) {
                        super.onShown(snackbar)
                        snackbarShown = true
                        this@AudioBookPlayerFragment.snackbar = snackbar
                    }
                }
            ))
        }
        // If the asset is downloaded, downloads are not restricted to wifi or
        // we are on wifi, hide the snackbar (if any is shown)
        else if (snackbarShown && (props.currentAssetIsDownloaded || !props.downloadOnlyOnWifi || props.isOnWifi)) {
            // Dismissal runs through onDismissed, which clears both snackbarShown and the stored
            // snackbar.
            snackbar?.dismiss()
        }

        // Reattached on every render so that onMenuClick always receives the latest props.
        view.findViewById<Toolbar>(R.id.toolbar)?.setOnMenuItemClickListener { item ->
            onMenuClick(item, props)
        }

        // Chapter-end mode shows the time left in the current asset. For example, a 300 s asset at
        // 120000 ms shows 300 − 120 = 180 s as "03:00", clamped at zero. The countdown timer is
        // cancelled because this label is recomputed on each render instead.
        if (props.standby == AudioBookPlaybackPreparer.StandbyTimers.Standby.CHAPTERS_END) {
            val remaining = props.assetDuration.toLong() - (props.positionMs / 1000)
            view.findViewById<MaterialButton>(R.id.timersButton).text = DateUtils.formatElapsedTime(remaining.coerceAtLeast(0L))
            view.findViewById<MaterialButton>(R.id.timersButton)?.iconTint =
                ContextCompat.getColorStateList(view.context, R.color.textColorPrimary)
            standbyTimer?.cancel()
            standbyTimer = null
        } else if (props.standbyTimeMillis != null && props.standbyTimeMillis != standbyTimer?.targetTimeMillis) {
            standbyTimer?.cancel()
            standbyTimer = StandbyTimer(props.standbyTimeMillis).apply {
                start()
            }
        } else if (props.standby == AudioBookPlaybackPreparer.StandbyTimers.Standby.DISABLED) {
            // Disabled standby clears the label and switches the icon tint.
            view.findViewById<MaterialButton>(R.id.timersButton).text = ""
            view.findViewById<MaterialButton>(R.id.timersButton)?.iconTint =
                ContextCompat.getColorStateList(view.context, R.color.intentElement)
            standbyTimer?.cancel()
            standbyTimer = null
        }

        // Runs after the wifi and standby handling, on every render that passed the equality
        // check.
        saveLastPosition(props)

        if (props.title != previous?.title) {
            view.findViewById<TextView>(R.id.text_chapter_title)?.text = props.title
            // Selecting the TextView lets a marquee-ellipsized title scroll.
            view.findViewById<TextView>(R.id.text_chapter_title)?.isSelected = true
        }

        val mediaPlayerExtraProperties = props.form?.let { formMetadata(it) }
        val previousMediaPlayerExtraProperties = previous?.form?.let { formMetadata(it) }
        // The metadata is pushed to the controller only when it differs from the metadata of the
        // previous form.
        if (mediaPlayerExtraProperties != previousMediaPlayerExtraProperties) {
            controller.setExtraProperties(props.form?.let { formMetadata(it) })
        }


        val imageUrl = props.form?.imageUrlOrDefault
        // The cover is reloaded only when the resolved image URL changes.
        if (imageUrl != null && imageUrl != previous?.form?.imageUrlOrDefault) {
            // Cancels any load still pending for the album art view, so an older request cannot
            // overwrite the new cover.
            picasso().cancelRequest(view.findViewById<ImageView>(R.id.image_view_album_art))
            val coverHolder = view.findViewById<ConstraintLayout>(R.id.bookCoverHolder)
            // Load the cover sized to the larger dimension of its holder, once it is laid out
            if (coverHolder.width > 0 && coverHolder.height > 0 && !coverHolder.isLayoutRequested) {
                // The larger side decides the request size. For example, a 400×600 holder requests
                // height 600, and a square holder also uses the height.
                val width = coverHolder.width
                val height = coverHolder.height
                (if (width > height) {
                    picasso().load(ImageUrls.withWidth(imageUrl, width))
                } else {
                    picasso().load(ImageUrls.withHeight(imageUrl, height))
                }).into(view.findViewById<ImageView>(R.id.image_view_album_art))
            } else {
                // Before layout the holder has no size, so loading waits for the next layout pass.
                // The listener removes itself first, so the cover loads only once.
                coverHolder.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        val width = v.width
                        val height = v.height
                        (if (width > height) {
                            picasso().load(ImageUrls.withWidth(imageUrl, width))
                        } else {
                            picasso().load(ImageUrls.withHeight(imageUrl, height))
                        }).into(view.findViewById<ImageView>(R.id.image_view_album_art))
                    }
                })
            }
        }

        // Shows a 1-based chapter counter. For example, index 2 in a 10-entry spine passes 3 and
        // 10 to the string. It updates when either the index or the spine size changes.
        if (props.currentPlayingIndex != null &&
            (props.currentPlayingIndex != previous?.currentPlayingIndex ||
                props.segmentation?.spine?.size != previous?.segmentation?.spine?.size)
        ) {
            view.findViewById<TextView>(R.id.text_views)?.text =
                getString(
                    R.string.audio_book_player_page_number,
                    props.currentPlayingIndex!! + 1,
                    props.segmentation?.spine?.size
                )
            view.findViewById<TextView>(R.id.text_views)?.isSelected = true
        }

        if (props.totalDurationSeconds != null &&
            props.totalDurationSeconds != previous?.totalDurationSeconds
        ) {
            // The total progress bar works in whole seconds, matching totalTimeListened.
            view.findViewById<ProgressBar>(R.id.progress_bar_total)?.max = props.totalDurationSeconds
        }

        if (props.totalTimeListened != null &&
            props.totalTimeListened != previous?.totalTimeListened &&
            props.totalDurationSeconds != null
        ) {
            // For example, 1800 s listened out of 3600 s gives 0.5, formatted as a locale percent
            // such as "50%", with 1800 s remaining.
            val percent = props.totalTimeListened.toFloat() / props.totalDurationSeconds
            view.findViewById<ProgressBar>(R.id.progress_bar_total)?.progress = props.totalTimeListened.toInt()
            view.findViewById<TextView>(R.id.text_total_progress)?.text = getString(
                R.string.audio_book_player_total_progress,
                NumberFormat.getPercentInstance().format(percent),
                view.resources.formatTimeRemaining(props.totalDurationSeconds - props.totalTimeListened)
            )
        }

        // assetDuration is in seconds, so the slider maximum is in milliseconds. A zero duration
        // is skipped so the slider range is never set to zero.
        val maxDurationMs = props.assetDuration * 1000
        if (props.assetDuration != previous?.assetDuration &&
            props.assetDuration != 0f
        ) {
            // Moves the value back to 0 before shrinking valueTo, so the value stays inside the
            // range the Slider accepts.
            if (maxDurationMs < (view.findViewById<Slider>(R.id.slider)?.value ?: 0f)) {
                view.findViewById<Slider>(R.id.slider)?.value = 0f
            }

            view.findViewById<Slider>(R.id.slider)?.valueTo = maxDurationMs
        }
        // The position is shown only while it is strictly below the asset length. For example,
        // 300000 ms in a 300 s asset is skipped, and so is any position while assetDuration is 0.
        if ((previous == null ||
                    props.positionMs != previous.positionMs) &&
            maxDurationMs > props.positionMs
        ) {
            view.findViewById<Slider>(R.id.slider)?.value = props.positionMs.toFloat()
            view.findViewById<TextView>(R.id.text_position)?.text = DateUtils.formatElapsedTime(props.positionMs / 1000)
            view.findViewById<TextView>(R.id.text_remaining)?.text = "-" + DateUtils.formatElapsedTime(props.assetDuration.toLong() - (props.positionMs / 1000))
        }
        if (props.playbackSpeed != previous?.playbackSpeed) {
            // Pattern "0.0" always shows one decimal, so 2f becomes "2.0" and 1.5f stays "1.5".
            view.findViewById<MaterialButton>(R.id.speedButton)?.text =
                getString(R.string.audio_book_player_speed, DecimalFormat("0.0").format(props.playbackSpeed))
        }

        // These listeners are set on every render. The rewind and forward lambdas capture the
        // props of this render.
        view.findViewById<ImageButton>(R.id.button_previous)?.setOnClickListener {
            onPreviousClick(it)
        }
        view.findViewById<ImageButton>(R.id.button_next)?.setOnClickListener {
            onNextClick(it)
        }
        view.findViewById<MaterialButton>(R.id.speedButton)?.setOnClickListener {
            // This button opens the playback speed sheet.
            showTimerSheet(it)
        }
        view.findViewById<ImageButton>(R.id.button_rewind)?.setOnClickListener {
            onRewindClick(props, it)
        }
        view.findViewById<ImageButton>(R.id.button_forward)?.setOnClickListener {
            onForwardClick(props, it)
        }

        // The download indicator shows only while downloadPercent is below 1. For example, 3 of 12
        // assets gives 0.25, shown as "25%". A null value or 1 hides all three views.
        if (props.downloadPercent != null && props.downloadPercent < 1f) {
            view.findViewById<CircularProgressView>(R.id.downloading).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.downloading_text).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.downloading_image).visibility = View.VISIBLE
            view.findViewById<CircularProgressView>(R.id.downloading).progress = props.downloadPercent
            view.findViewById<TextView>(R.id.downloading_text).text =
                getString(R.string.downloaded_percent, NumberFormat.getPercentInstance().format(props.downloadPercent))
        } else {
            view.findViewById<CircularProgressView>(R.id.downloading).visibility = View.GONE
            view.findViewById<TextView>(R.id.downloading_text).visibility = View.GONE
            view.findViewById<ImageView>(R.id.downloading_image).visibility = View.GONE
        }

        // Controls change only on a status change. LOADING swaps the play button for a spinner,
        // and statuses not listed leave the controls as they are.
        if (props.playerStatus != previous?.playerStatus) {
            when (props.playerStatus) {
                AudioBookPlayerState.Status.LOADING -> {
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.visibility = View.INVISIBLE
                    view.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
                }
                AudioBookPlayerState.Status.STOPPED -> {
                    view.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.visibility = View.VISIBLE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.animateToPausePlay()
                }
                AudioBookPlayerState.Status.PLAYING -> {
                    view.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.visibility = View.VISIBLE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.animateToPlayPause()
                }
                AudioBookPlayerState.Status.IDLE,
                AudioBookPlayerState.Status.PAUSED -> {
                    view.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.visibility = View.VISIBLE
                    view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.animateToPausePlay()
                }
                else -> Unit
            }
        }

        // Reattached on each render so that the click sees the current playerStatus and props.
        view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.setOnClickListener {
            onPlayPauseClick(props.playerStatus, view, props, it)
        }
    }

    /**
     * Cleanup runs before super, while requireView still returns the view whose image request must
     * be cancelled.
     */
    override fun onDestroyView() {
        controller.disconnect()
        picasso().cancelRequest(requireView().findViewById<ImageView>(R.id.image_view_album_art))
        standbyTimer?.cancel()
        standbyTimer = null
        super.onDestroyView()
    }

    override fun mapStateToProps(state: AppState): (Props) {
        return Props.fromState(state)
    }

    /**
     * Slider values are milliseconds, so they are divided by 1000 before formatting.
     */
    private fun formatTime(progress: Float): String {
        return DateUtils.formatElapsedTime(progress.toLong() / 1000)
    }

    /**
     * The sheet is added to childFragmentManager with no tag.
     */
    private fun showStandbySheet(view: View) {
        StandbyBottomSheet()
            .show(childFragmentManager, null)
    }

    private fun showTimerSheet(view: View) {
        PlaybackSpeedFragment()
            .show(childFragmentManager, null)
    }

    /**
     * LOADING, STOPPED and IDLE re-request playback at the current position instead of toggling.
     * The asset is the spine entry at currentPlayingIndex, and the seconds are truncated, so 65500
     * ms becomes 65. PLAYING and PAUSED run the button animation, then pause or play.
     */
    private fun onPlayPauseClick(status: AudioBookPlayerState.Status, view: View, props: Props, view2: View) {
        when (status) {
            AudioBookPlayerState.Status.LOADING,
            AudioBookPlayerState.Status.STOPPED,
            AudioBookPlayerState.Status.IDLE -> {
                val currentPositionInChapter = props.positionMs / 1000
                savePosition(props.form?.id,
                    props.segmentation,
                    props.currentPlayingIndex?.let { props.segmentation?.spine?.getOrNull(it) },
                    currentPositionInChapter.toFloat()
                )
            }
            AudioBookPlayerState.Status.PLAYING -> {
                (view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.drawable as? Animatable2Compat)?.start()
                controller.pause()
            }
            AudioBookPlayerState.Status.PAUSED -> {
                (view.findViewById<GarviraPlayPauseImageButton>(R.id.button_play)?.drawable as? Animatable2Compat)?.start()
                controller.play()
            }
            else -> Unit
        }
    }

    private fun onRewindClick(props: Props, view: View) {
        // Steps back 30 s without going below 0. For example, 20000 ms seeks to 0.
        controller.seekTo((props.positionMs - 30_000L).coerceAtLeast(0), AudioBookController.SeekSource.REWIND)
    }

    private fun onForwardClick(props: Props, view: View) {
        // Steps forward 30 s, capped at playerDurationMs. fromState sets that value to 0 when the
        // player has no duration, and a forward press then seeks to 0.
        controller.seekTo((props.positionMs + 30_000L).coerceAtMost(props.playerDurationMs), AudioBookController.SeekSource.FAST_FORWARD)
    }

    private fun onMenuClick(item: MenuItem, props: Props): Boolean {
        // Both handled items return true, even when nothing could be done. Any other id returns
        // false.
        return when (item.itemId) {
            R.id.action_table_of_contents -> {
                props.form?.id?.let {
                    AudioBookTocActivity.start(requireContext(), it)
                }
                true
            }
            R.id.action_bookmark -> {
                val segmentationId = props.segmentation?.id
                if (segmentationId != null) {
                    // Without a form id the click is consumed and no bookmark is made.
                    val formId = props.form?.id ?: return true
                    val assetId = props.currentPlayingIndex?.let { props.segmentation!!.spine!![it] }
                    val positionSeconds = props.positionMs / 1000
                    val quoteRef = QuoteRef(formId, segmentationId, 0, assetId, positionSeconds)
                    val enqueue = OfflineActions.Enqueue(BookmarksRequests.FetchQuoteAndPost.Params(quoteRef, null))
                    // A signed-in user gets the bookmark queued and a toast. Otherwise playback
                    // pauses, and the enqueue action is passed along with the login request.
                    if (props.isUserConnected) {
                        store.dispatch(enqueue)
                        store.dispatch(FeedbackAction.ShowToast(textResId = R.string.bookmark_saved))
                    } else {
                        controller.pause()
                        store.dispatch(AuthActions.RequestLogin(enqueue))
                    }
                    // Show the saved indicator in place of the bookmark action for a while
                    view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_bookmark_saved)?.isVisible = true
                    // Swaps the bookmark action for the saved indicator for 10 seconds. The
                    // nullable view lookups skip the toolbar update if the view is gone by then.
                    item.isVisible = false
                    view?.postDelayed({
                        view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_bookmark_saved)?.isVisible = false
                        item.isVisible = true
                    }, 10_000L)
                }
                true
            }
            else -> false
        }
    }

    /**
     * Track changes are left to the controller; the fragment only reacts to the next state.
     */
    private fun onPreviousClick(view: View) {
        controller.skipToPrevious()
    }

    private fun onNextClick(view: View) {
        controller.skipToNext()
    }

    /**
     * Does nothing unless formId is non-empty and a segmentation is present. The request carries
     * the segmentation id, the form id and the position, and falls back to the first spine asset
     * when assetId is null. sentInitialPosition becomes true only when the action actually runs.
     */
    private fun savePosition(formId: String?, segmentation: Segmentation?, assetId: String?, position: Float) {
        if ((formId?.isNotEmpty() == true) == true &&
            segmentation != null) {
            val pendingAction = {
                val assetIdOrFirst = assetId ?: segmentation.spine!!.first()
                controller.playFromMediaId(assetIdOrFirst, Bundle().apply {
                    setSegmentationId(segmentation.id)
                    setFormId(formId)
                    setPosition(position)
                })
                sentInitialPosition = true
            }
            // When disconnected, the request waits in pendingActions instead of being dropped.
            if (controller.isConnected) {
                pendingAction()
            } else {
                controller.pendingActions.add(pendingAction)
            }
        }
    }

    /**
     * One flat snapshot per store state. Its generated equality drives both the early return and
     * the per-field diffs in render. positionMs and playerDurationMs are milliseconds;
     * assetDuration, totalDurationSeconds and totalTimeListened are treated as seconds by render.
     */
    data class Props(
        val form: Form?,
        val segmentation: Segmentation?,
        val fetching: Set<String>,
        val downloadPercent: Float?,
        val startSentenceId: Int?,
        val startPosition: Float?,
        val archivedPing: AudioPing?,
        val title: String?,
        val chapter: String?,
        val playerStatus: AudioBookPlayerState.Status,
        val playerDurationMs: Long,
        val assetDuration: Float,
        val positionMs: Long,
        val currentPlayingIndex: Int?,
        val playbackSpeed: Float,
        val totalDurationSeconds: Int?,
        val totalTimeListened: Long?,
        val standby: AudioBookPlaybackPreparer.StandbyTimers.Standby,
        val standbyTimeMillis: Long?,
        val isOnWifi: Boolean,
        val downloadOnlyOnWifi: Boolean,
        val currentAssetIsDownloaded: Boolean,
        val isUserConnected: Boolean
    ) {
        companion object {
            /**
             * A missing index defaults to 0 and a missing position to 0 ms, so every derived value
             * below is computed against chapter 0 at the start when the player state is empty.
             */
            fun fromState(state: AppState): Props {
                val player = state.audioBookPlayer
                val form = state.forms.objects[player.formId]
                val segmentationId = player.segmentationId
                val segmentation = state.segmentations.objects[segmentationId]
                val positionMs = player.positionMs ?: 0L
                val totalDurationSeconds = state.segmentations.objects[segmentationId]?.totalDurationSeconds
                val currentPlayingIndex = player.currentPlayingIndex ?: 0
                val totalTimeListened = segmentation?.totalTimeListened(currentPlayingIndex, positionMs / 1000)
                val downloadState = state.forms.downloadStates[player.formId]
                val assets = downloadState?.assets?.get(segmentationId)
                val downloadedCount = assets?.size ?: 0
                val spine = state.getSpine(formId = form?.id, segmentationId = segmentationId)
                // Null when the index is past the end of the spine, which makes assetDuration 0
                // and currentAssetIsDownloaded false.
                val currentAssetId = spine?.let { if (it.size > currentPlayingIndex) it[currentPlayingIndex] else null }
                val totalCount = spine?.size
                // Capped at 1. For example, 5 stored assets for a 4-entry spine gives 1, and an
                // empty or missing spine gives null, which hides the indicator.
                val downloadPercent = if (totalCount != null && totalCount > 0) {
                    min(downloadedCount / totalCount.toFloat(), 1f)
                } else {
                    null
                }
                val fetching = state.segmentations.fetching
                val startSentenceId = player.startSentenceId
                val startPosition = player.startPosition
                val archivedPing = player.archivedPings[segmentationId]
                return Props(
                    form = form,
                    segmentation = segmentation,
                    fetching = fetching,
                    downloadPercent = downloadPercent,
                    startSentenceId = startSentenceId,
                    startPosition = startPosition,
                    archivedPing = archivedPing,
                    title = form?.title,
                    chapter = segmentation?.chapters?.let {
                        // An index outside the chapter list falls back to the first chapter.
                        it[if (it.size > currentPlayingIndex) currentPlayingIndex else 0].title
                    },
                    currentPlayingIndex = currentPlayingIndex,
                    playerStatus = player.status,
                    playerDurationMs = player.playerDurationMs ?: 0L,
                    assetDuration = currentAssetId?.let { segmentation?.resources?.get(it) }?.durationSeconds ?: 0f,
                    positionMs = positionMs,
                    playbackSpeed = player.playbackSpeed ?: 1f,
                    totalDurationSeconds = totalDurationSeconds?.roundToInt(),
                    totalTimeListened = totalTimeListened,
                    standby = player.standby,
                    standbyTimeMillis = player.standbyTimeMillis,
                    isOnWifi = state.ui.isOnWifi,
                    downloadOnlyOnWifi = player.downloadOnlyOnWify,
                    currentAssetIsDownloaded = form?.id?.let { state.forms.downloadStates[it]?.assets?.get(segmentationId)?.contains(currentAssetId) } == true,
                    isUserConnected = state.auth.id != null
                )
            }

        }

    }

    /**
     * A Runnable that reposts itself every second on its own Handler and writes the time left
     * until targetTimeMillis into the timers button. For example, a target 90 s ahead shows
     * "01:30", and a past target shows "00:00". render compares targetTimeMillis to decide whether
     * to replace the timer.
     */
    private inner class StandbyTimer(val targetTimeMillis: Long) : Runnable {
        private val handler = Handler()

        override fun run() {
            view?.let { view ->
                val remaining = targetTimeMillis - System.currentTimeMillis()
                view.findViewById<MaterialButton>(R.id.timersButton)?.text = DateUtils.formatElapsedTime((remaining.coerceAtLeast(0L) / 1000))
                view.findViewById<MaterialButton>(R.id.timersButton)?.iconTint =
                    ContextCompat.getColorStateList(view.context, R.color.textColorPrimary)
            }
            // Reposts even when the view is gone; only cancel stops the loop.
            handler.postDelayed(this, 1_000)
        }

        fun cancel() {
            // A null token removes every pending callback and message on this handler, including
            // the next tick.
            handler.removeCallbacksAndMessages(null)
        }

        fun start() {
            // The first update comes one second after start, so the button keeps its previous
            // label until then.
            handler.postDelayed(this, 1_000)
        }

    }

}
