package com.garvira.android.ui.base

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState

/**
 * This is a custom implementation of [BaseFragment] that is connected to the app store
 * in order to receive [AppState] updates that are transformed into specified [Props] which are used
 * to drive the UI rendering logic.
 *
 * Any [BaseFragment] that has any need to receive or react to events that are dispatched
 * to the [store] should subclass [StoreFragment].
 */
abstract class StoreFragment<Props>(@LayoutRes contentLayoutId: Int = 0) : BaseFragment(contentLayoutId) {
    /**
     * This stays null outside the window from onViewCreated to onDestroyView.
     */
    private var storeSubscription: StoreConnection? = null

    /**
     * Called with the latest [Props] mapped by [mapStateToProps] in order to update the UI.
     *
     * @param props The latest [Props] that were derived from [mapStateToProps], from a previous
     *   [AppState].
     * @param oldProps The previous [Props] prior to the latest [Props] being calculated from the
     *   internal [mapStateToProps] call.
     */
    protected abstract fun render(props: Props, oldProps: Props?)

    // region LifeCycle

    override fun onDestroyView() {
        // The connection is ended before the base teardown, so no render reaches a view being
        // destroyed.
        storeSubscription?.terminate()
        storeSubscription = null

        super.onDestroyView()
    }

    /**
     * A new connection is made each time the view is recreated, and the old one was ended in
     * onDestroyView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize the connection to the store with the declared state mapper
        // and view renderer.
        storeSubscription = store.connect(this, ::mapStateToProps, ::render)
    }

    // endregion

    /**
     * Dispatches [StoreConnection.invalidate] on the [storeSubscription], if it was set.
     *
     * @see StoreConnection.invalidate
     */
    protected fun invalidateStore() {
        // Outside the view's lifetime this does nothing.
        storeSubscription?.invalidate()
    }

    /**
     * Called when any state is invalidated on the [store] in order to calculate the [Props].
     *
     * @param state The latest [AppState] from the [store].
     * @return The latest [Props], based on the [AppState] being converted.
     */
    protected abstract fun mapStateToProps(state: AppState): Props
}
