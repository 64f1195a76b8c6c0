/*
 * Shows a bottom sheet with a slider for the audio book playback speed. Props take the speed from
 * the app state, and render copies it into the slider and a text label. When the user lifts a
 * finger from the slider, the new speed goes to an AudioBookController that is built on first use.
 * The controller is subscribed in onStart, unsubscribed in onStop and disconnected in
 * onDestroyView, so those calls pair with the fragment lifecycle.
 */
package com.garvira.android.ui

import android.app.Dialog
import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import android.widget.TextView
import com.garvira.android.R
import com.garvira.android.extensions.setupDialog
import com.garvira.android.features.audiobook.AudioBookController
import com.garvira.android.features.audiobook.AudioBookService
import com.garvira.android.flux.states.AppState
import com.google.android.material.slider.Slider
import java.text.DecimalFormat

/**
 * Dialog for selecting the [AudioBookController] playback speed.
 */
class PlaybackSpeedFragment : BaseConnectedFragment<PlaybackSpeedFragment.Props>(
    R.layout.audio_book_player_bottomsheet_playback_speed
) {

    // we need the context, so do lazy initialization
    private val playerLazy by lazy {
        // Built lazily because requireContext throws if the fragment is not yet attached.
        AudioBookController(
            requireContext(),
            ComponentName(requireContext(), AudioBookService::class.java),
            AudioBookController.PlaybackSource.FULL_PLAYER
        )
    }

    private fun getPlayer(): AudioBookController {
        return playerLazy
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props(playbackSpeed = state.audioBookPlayer.playbackSpeed)
    }

    override fun render(props: Props, oldProps: Props?) {
        val view = this.view ?: return

        // A null speed means there is nothing to show yet, and the slider and label keep their
        // current values.
        val playbackSpeed = props.playbackSpeed ?: return

        // Ensure the speed is in the possible range
        val playbackSlider = view.findViewById<Slider>(R.id.slider) ?: return
        // The Material Slider rejects a value outside valueFrom..valueTo, so an out-of-range speed
        // is skipped. For example, if the slider spans 0.5 to 2.0, a speed of 2.5 leaves the
        // slider and label unchanged.
        if (playbackSpeed < playbackSlider.valueFrom || playbackSpeed > playbackSlider.valueTo) {
            return
        }

        // Update the slider to show the new speed
        playbackSlider.value = playbackSpeed

        // Update the playback speed label
        view.findViewById<TextView>(R.id.playback_speed_label)?.text =
            "x${formatSpeed(playbackSpeed)}"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setupDialog()

        return dialog
    }

    /**
     * Runs before super so the controller is released while the view teardown is still in
     * progress.
     */
    override fun onDestroyView() {
        // Disconnect the player
        getPlayer().disconnect()
        super.onDestroyView()
    }

    /**
     * The subscribe here pairs with the unsubscribe in onStop, so the callback is registered only
     * while the fragment is started.
     */
    override fun onStart() {
        super.onStart()

        // Subscribe to content updates
        getPlayer().subscribe("content_id", browserCallback)
    }

    override fun onStop() {
        super.onStop()

        // Unsubscribe from content updates
        getPlayer().unsubscribe("content_id", browserCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Slider>(R.id.slider).addOnSliderTouchListener(
            object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {
                    // Nothing to do here
                }

                override fun onStopTrackingTouch(slider: Slider) {
                    // Update the player only when the user releases the slider
                    getPlayer().setPlaybackSpeed(slider.value)
                }
            }
        )

        // The thumb label uses the same one-decimal format as the speed label below the slider.
        view.findViewById<Slider>(R.id.slider).setLabelFormatter { value ->
            formatSpeed(value)
        }

        // These end labels are fixed at 0.5 and 2 and are not read from the slider's range, so
        // they need to change along with the layout's valueFrom and valueTo; 2L formats as "2.0".
        view.findViewById<TextView>(R.id.min_speed_label).text =
            DecimalFormat("0.0").format(0.5)
        view.findViewById<TextView>(R.id.max_speed_label).text =
            DecimalFormat("0.0").format(2L)
    }

    /**
     * Only errors are acted on, through the base fragment's eventReporter, and loaded children are
     * ignored.
     */
    private val browserCallback: MediaBrowserCompat.SubscriptionCallback =
        object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onError(parentId: String, options: Bundle) {
                super.onError(parentId, options)
                eventReporter.logError("audio book play back speed bottom sheet subscription error")
            }

            override fun onChildrenLoaded(
                parentId: String,
                children: List<MediaBrowserCompat.MediaItem>
            ) {
            }
        }

    companion object {
        /**
         * Formats a playback speed factor into a string to show to users.
         */
        private fun formatSpeed(speed: Float): String {
            // Always one decimal place with a leading digit: 1.5 gives "1.5" and 1f gives "1.0",
            // which render prefixes to "x1.5" or "x1.0".
            return DecimalFormat("0.0").format(speed)
        }
    }

    /**
     * A [AppState] subset used by [PlaybackSpeedFragment].
     */
    data class Props(
        val playbackSpeed: Float?
    )
}
