package com.garvira.android.ui.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController

abstract class EpoxyFragment(@LayoutRes contentLayoutId: Int = 0) : BaseFragment(contentLayoutId) {

    /**
     * By default no recycler is managed, so the adapter handling does nothing.
     */
    protected open fun getRecyclerView(): RecyclerView? =
        null

    /**
     * Returns the [EpoxyController] that should control the recycler's adapter.
     *
     * In general, this should be stored in the subclass and returned by calling the method.
     *
     * @return The [EpoxyController] that will regulate adapter management, if any.
     */
    protected abstract fun createEpoxyController(): EpoxyController?

    // region LifeCycle

    override fun onDestroyView() {

        // Clear the adapter from the view tree.
        getRecyclerView()?.adapter = null

        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Save the state of the controller
        // so that when the view is recreated, the state will be restored.
        createEpoxyController()?.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(bundle: Bundle?) {
        super.onViewStateRestored(bundle)
        createEpoxyController()?.onRestoreInstanceState(bundle)
        // The controller is asked for twice, so it should be the same instance.
        getRecyclerView()?.adapter = createEpoxyController()?.adapter
    }

    // endregion
}
