/*
 * Runs the store connection pattern on top of the paged controller. Each render caches the new
 * props, calls the onPropsChanged hook with the old and new props, then forces a model build.
 * invalidate resets the paged list through the base class and also invalidates the store
 * connection.
 */
package com.garvira.android.ui.base

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import app.core.AppComponent

abstract class BaseConnectedPagedEpoxyController<Props, Item>(
    owner: LifecycleOwner
) : BasePagedEpoxyController<Item>(owner), AppComponent {

    private var connection: StoreConnection? = null
    private var cachedProps: Props? = null

    /**
     * Throws only if read before a render or build request has set cachedProps.
     */
    protected val props: Props
        get() = cachedProps ?: throw UninitializedPropertyAccessException("lateinit property props has not been initialized")

    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props

    override fun invalidate() {
        // The base class first drops the current paged list; the connection is invalidated after
        // that.
        super.invalidate()
        connection?.invalidate()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Any earlier connection is terminated so that repeated attaches keep a single
        // subscription.
        connection?.terminate()
        connection = store.connect(
            owner,
            mapStateToProps = { mapStateToProps(it) },
            render = { props, oldProps ->
                cachedProps = props
                onPropsChanged(props, oldProps)
                requestForcedModelBuild()
            }
        )
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        connection?.terminate()
        connection = null

        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Runs on each render before the forced build, so a subclass sees the new props before models
     * are rebuilt.
     */
    @MainThread
    protected open fun onPropsChanged(props: Props, oldProps: Props?) {}

    override fun requestModelBuild() {
        // If no render has arrived yet, props are computed synchronously from the current store
        // state.
        if (cachedProps == null) {
            cachedProps = mapStateToProps(store.state)
        }
        super.requestModelBuild()
    }

    override fun requestDelayedModelBuild(delayMs: Int) {
        if (cachedProps == null) {
            cachedProps = mapStateToProps(store.state)
        }
        super.requestDelayedModelBuild(delayMs)
    }
}
