/*
 * Drives an Epoxy controller from the app store. While the controller is attached to a
 * RecyclerView, it holds a store connection whose render callback caches the latest props and
 * requests a model build. Build requests that arrive before any render fill the cache
 * synchronously from store.state, so buildModels can read props. Detaching ends the connection,
 * but the cached props stay for the next attach.
 */
package com.garvira.android.ui.base

import android.view.View
import androidx.annotation.AnyThread
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import app.core.AppComponent

abstract class BaseConnectedEpoxyController<Props>(
    protected val owner: LifecycleOwner
) : BaseEpoxyController(), AppComponent {

    private var connection: StoreConnection? = null
    private var cachedProps: Props? = null

    /**
     * Throws only if read before any render or build request has filled cachedProps.
     */
    protected val props: Props
        get() = cachedProps ?: throw UninitializedPropertyAccessException("lateinit property props has not been initialized")

    @AnyThread
    protected abstract fun mapStateToProps(state: AppState): Props

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Terminating any earlier connection first keeps a second attach from leaving two live
        // subscriptions.
        connection?.terminate()
        connection = store.connect(
            owner,
            mapStateToProps = { mapStateToProps(it) },
            render = { props, _ ->
                cachedProps = props
                requestModelBuild()
            }
        )
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            // Release this controller's adapter once the view leaves its window
            override fun onViewDetachedFromWindow(v: View) {
                val rv = v as RecyclerView
                // The adapter is cleared only if it still belongs to this controller, so another
                // controller's adapter set on the same view is left alone.
                if (rv.adapter == adapter) {
                    rv.adapter = null
                }
            }
        })
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        connection?.terminate()
        connection = null

        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun requestModelBuild() {
        // For example, a build requested before the first render computes props now from the
        // current store state instead of leaving buildModels with null.
        if (cachedProps == null) {
            cachedProps = mapStateToProps(store.state)
        }
        super.requestModelBuild()
    }

    override fun requestDelayedModelBuild(delayMs: Int) {
        // This is the same lazy fill as requestModelBuild, so a delayed build also never starts
        // without props.
        if (cachedProps == null) {
            cachedProps = mapStateToProps(store.state)
        }
        super.requestDelayedModelBuild(delayMs)
    }
}
