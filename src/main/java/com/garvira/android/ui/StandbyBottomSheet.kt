/*
 * Bottom sheet that lists every standby timer option as a radio row and, when one is picked, sets
 * it on an AudioBookController and dismisses itself. The checked row comes from
 * state.audioBookPlayer.standby through the connected Epoxy controller's props, not from the click
 * itself. The audio book controller is created lazily, subscribed with subscriptionCallback in
 * onStart, unsubscribed in onStop and disconnected in onDestroyView.
 */
package com.garvira.android.ui

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.components.KeyedDataItem
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TextViewData
import com.garvira.android.extensions.configureDialog
import com.garvira.android.features.audiobook.AudioBookController
import com.garvira.android.features.audiobook.AudioBookPlaybackPreparer
import com.garvira.android.features.audiobook.AudioBookService
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class StandbyBottomSheet : BaseBottomSheetFragment(R.layout.dialog_audio_book_standby), AppComponent {

    private var epoxyController: EpoxyController? = null

    /**
     * Built on first access with requireContext, so it must first be touched while the fragment is
     * attached; it targets AudioBookService and passes the FULL_PLAYER playback source.
     */
    private val audioBookController: AudioBookController by lazy {
        AudioBookController(
            requireContext(),
            ComponentName(requireContext(), AudioBookService::class.java),
            AudioBookController.PlaybackSource.FULL_PLAYER
        )
    }

    /**
     * Loaded children are ignored, and only subscription errors are acted on, by logging them.
     */
    private val subscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
            // no-op
        }

        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            eventReporter.logError("audio book standby bottom sheet subscription error")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = super.onCreateDialog(savedInstanceState).apply {
        configureDialog()
    }

    override fun onDestroyView() {
        // The Epoxy controller belongs to the view and is rebuilt in onViewCreated, so it is
        // cleared here.
        epoxyController = null

        audioBookController.disconnect()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // Subscribe and unsubscribe use the same id and callback, which pairs onStart with onStop.
        audioBookController.subscribe("content_id", subscriptionCallback)
    }

    override fun onStop() {
        super.onStop()

        audioBookController.unsubscribe("content_id", subscriptionCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requestModelBuild starts the first build once the adapter is attached.
        epoxyController = EpoxyController(this).apply {
            view.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
            requestModelBuild()
        }
    }

    private inner class EpoxyController(owner: LifecycleOwner) : BaseConnectedEpoxyController<Props>(owner) {

        override fun buildModels() {
            SpacerModel(
                key = "firstSpacer",
                heightDp = 16f
            ).addTo(this)
            KeyedDataItem(
                key = "Standby title",
                data = TextViewData(textResId = R.string.stop_playback_in_minutes)
            ).addTo(this)
            SpacerModel(
                key = "secondSpacer",
                heightDp = 16f
            ).addTo(this)
            // One radio row per Standby value in declaration order; a row is checked only when it
            // equals props.standby, so a null standby leaves every row unchecked.
            AudioBookPlaybackPreparer.StandbyTimers.Standby.values().forEach { standby ->
                OsCellCheckbox.CheckboxItem(
                    OsCellCheckbox.Data(
                        mode = OsCellCheckbox.Mode.RADIO,
                        textResId = standby.getLabelResId(),
                        isChecked = props.standby == standby
                    ).apply {
                        onClickListener = {
                            onSelected(standby)
                        }
                    }
                ).addTo(this)
            }
        }

        override fun mapStateToProps(state: AppState) = Props(
            standby = state.audioBookPlayer.standby,
            standbyRemainingTime = state.audioBookPlayer.standbyTimeMillis
        )

        /**
         * Sets the timer on the audio book controller rather than dispatching to the store, then
         * closes the sheet.
         */
        fun onSelected(standby: AudioBookPlaybackPreparer.StandbyTimers.Standby) {
            audioBookController.setStandby(standby)
            dismiss()
        }
    }

    data class Props(
        val standby: AudioBookPlaybackPreparer.StandbyTimers.Standby?,
        val standbyRemainingTime: Long?
    )
}
