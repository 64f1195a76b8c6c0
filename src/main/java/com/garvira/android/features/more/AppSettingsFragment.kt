/*
 * Shows app-wide toggle settings, page changes with the volume keys and downloading only on Wi-Fi,
 * as a list. The controller reads both values from the reader and audio book player parts of the
 * state into Props and builds one toggle cell for each. A toggle dispatches an action with the
 * opposite of the value shown, then asks for a rebuild. The fragment creates the controller
 * eagerly and requests a fresh build each time it starts.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.R.layout as ResourceLayouts
import com.garvira.android.components.TabItem2
import com.garvira.android.components.ToggleCell
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment

class AppSettingsFragment :
    EpoxyFragment(ResourceLayouts.fragmentAppSettings) {

    /**
     * Built with the fragment, which is passed as lifecycle owner; createEpoxyController hands
     * back this one instance.
     */
    private val controller = EpoxyController(this)

    override fun createEpoxyController(): EpoxyController = controller

    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recyclerView)
    }

    override fun onStart() {
        super.onStart()

        // Rebuilds the list on each start, so the toggles show the values held in the store when
        // the screen returns.
        createEpoxyController().requestModelBuild()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)

        view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    class EpoxyController(
        owner: LifecycleOwner
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {

        data class Props(
            val enablePageChangesWithVolume: Boolean,
            val downloadOnlyOnWifi: Boolean
        )

        /**
         * Maps only the two setting values, one from the reader settings and one from the audio
         * book player state.
         */
        override fun mapStateToProps(state: AppState): Props =
            with(state) {
                Props(
                    enablePageChangesWithVolume = reader.settings.enableChangePageWithVolume,
                    downloadOnlyOnWifi = audioBookPlayer.downloadOnlyOnWify
                )
            }

        override fun buildModels() {
            // This local is captured by the toggle listener, so a cell built with true dispatches
            // enable = false when tapped.
            val enablePageChangesWithVolume = props.enablePageChangesWithVolume
            ToggleCell(
                d = TabItem2(
                    titleResId = R.string.appSettingsPageChangeWithVolume,
                    isActive = enablePageChangesWithVolume
                )
            ).apply {
                setOnToggle {
                    store.dispatch(
                        action = ReaderActions.SetChangePageWithVolume(
                            enable = !enablePageChangesWithVolume
                        )
                    )

                    // Rebuilds after dispatching, so the cell is redrawn from props mapped from
                    // the updated state.
                    requestModelBuild()
                }
            }.addTo(this)

            // Same pattern as above: the captured value is inverted on toggle, turning true into
            // false and false into true.
            val downloadOnlyOnWifi = props.downloadOnlyOnWifi
            ToggleCell(
                d = TabItem2(
                    titleResId = R.string.appSettingsDownloadOnlyOnWifi,
                    isActive = downloadOnlyOnWifi
                )
            ).apply {
                setOnToggle {
                    store.dispatch(
                        action = AudioBookPlayerActions.SetDownloadOnlyOnWifi(
                            downloadOnlyOnWifi = !downloadOnlyOnWifi
                        )
                    )

                    requestModelBuild()
                }
            }.addTo(this)
        }
    }
}
