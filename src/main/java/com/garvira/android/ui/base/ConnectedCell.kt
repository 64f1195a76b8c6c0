package com.garvira.android.ui.base

import android.view.View
import androidx.annotation.AnyThread
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import app.core.AppComponent

/**
 * This is a custom implementation of [BaseEpoxyModel] that is connected to the app store
 * in order to receive [AppState] updates that are transformed into specified [Props] which are used
 * to drive the UI rendering logic.
 *
 * Any cell that has any need to receive or react to events that are dispatched
 * to the [store] should subclass [ConnectedCell].
 */
abstract class ConnectedCell<Props>(
    protected val owner: LifecycleOwner,
    @LayoutRes layoutRes: Int
) : BaseEpoxyModel(layoutRes), AppComponent {
    private var storeSubscription: StoreConnection? = null

    override fun bind(view: View) {
        super.bind(view)

        with(view) {
            // Epoxy may bind a model again without unbinding it, so any earlier connection is
            // ended first and at most one stays live.
            storeSubscription?.terminate()
            // The render lambda captures this bound view, so each connection draws only into the
            // view it was made for.
            storeSubscription = store.connect(owner, ::mapStateToProps, { props, oldProps ->
                render(props, oldProps, view)
            })
        }
    }

    /**
     * Calls [terminate] on the [storeSubscription], if it was set; and nullifies it.
     *
     * @param view The parent view that was bound to this [ConnectedCell]
     *
     * @see StoreConnection.terminate
     */
    override fun unbind(view: View) {
        // Ending the connection before the base unbind keeps later store updates from rendering
        // into a recycled view.
        storeSubscription?.terminate()
        storeSubscription = null

        super.unbind(view)
    }

    /**
     * Dispatches [StoreConnection.invalidate] on the [storeSubscription], if it was set.
     *
     * @see StoreConnection.invalidate
     */
    protected fun invalidateStore() {
        // Before bind and after unbind this does nothing.
        storeSubscription?.invalidate()
    }

    /**
     * Called when any state is invalidated on the [store] in order to calculate the [Props].
     *
     * @param state The latest [AppState] from the [store].
     * @return The latest [Props], based on the [AppState] being converted.
     */
    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props

    /**
     * Called with the latest [Props] mapped by [mapStateToProps] in order to update the [view].
     *
     * @param props The latest [Props] that were derived from [mapStateToProps], from a previous
     *   [AppState].
     * @param oldProps The previous [Props] prior to the latest [Props] being calculated from the
     *   internal [mapStateToProps] call.
     * @param view The parent [View] from which additional updates may be made.
     */
    @MainThread
    protected abstract fun render(props: Props, oldProps: Props?, view: View)
}
