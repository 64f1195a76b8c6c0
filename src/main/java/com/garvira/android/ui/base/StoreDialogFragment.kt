package com.garvira.android.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.AnyThread
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

/**
 * This is a custom implementation of [BaseDialogFragment] that is connected to the app store
 * in order to receive [AppState] updates that are transformed into specified [Props] which are used
 * to drive the UI rendering logic.
 *
 * Any [BaseDialogFragment] that has any need to receive or react to events that are dispatched
 * to the [store] should subclass [StoreDialogFragment].
 */
abstract class StoreDialogFragment<Props>(@LayoutRes contentLayoutId: Int = 0) : BaseDialogFragment(contentLayoutId) {

    /**
     * Called when any state is invalidated on the [store] in order to calculate the [Props].
     *
     * @param state The latest [AppState] from the [store].
     * @return The latest [Props], based on the [AppState] being converted.
     */
    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props

    /**
     * Called with the latest [Props] mapped by [mapStateToProps] in order to update the UI.
     *
     * @param props The latest [Props] that were derived from [mapStateToProps], from a previous
     *   [AppState].
     * @param oldProps The previous [Props] prior to the latest [Props] being calculated from the
     *   internal [mapStateToProps] call.
     */
    @MainThread
    protected abstract fun render(props: Props, oldProps: Props?)

    // region LifeCycle

    override fun onDestroyView() {
        // Nothing is torn down here, because the connection is bound to viewLifecycleOwner and
        // ends with the view lifecycle.
        super.onDestroyView()
    }

    /**
     * The connection is made only once a view exists, so render never runs before the dialog has a
     * view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base class runs first, so its setup is done before the first render.
        super.onViewCreated(view, savedInstanceState)

        // Initialize the connection to the store with the declared state mapper
        // and view renderer.
        store.connect(viewLifecycleOwner, ::mapStateToProps, ::render)
    }

    // endregion
}
