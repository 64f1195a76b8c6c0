/*
 * Shared Epoxy controller base. On attach it applies recycleChildrenOnDetach to linear layout
 * managers, and after detach it cancels any pending model build. In debug builds, an interceptor
 * added at construction validates every built model list.
 */
package com.garvira.android.ui.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.extensions.validateModels
import app.core.AppConfig
import app.core.BuildType

abstract class BaseEpoxyController : EpoxyController() {

    /**
     * This only takes effect for LinearLayoutManager and its subclasses; other layout managers are
     * left unchanged.
     */
    protected open val recycleChildrenOnDetach: Boolean = true

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        (recyclerView.layoutManager as? LinearLayoutManager)?.setRecycleChildrenOnDetach(recycleChildrenOnDetach)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cancelling after detach keeps a queued build from running for a view that no longer
        // shows this controller.
        cancelPendingModelBuild()
    }

    init {
        // Model validation only runs in debug builds
        if (AppConfig.buildEnvironment == BuildType.Debug) {
            addInterceptor { validateModels(this@BaseEpoxyController, it) }
        }
    }
}
