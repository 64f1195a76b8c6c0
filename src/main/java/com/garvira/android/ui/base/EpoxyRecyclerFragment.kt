package com.garvira.android.ui.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController

/**
 * A custom implementation of the [StoreFragment] that binds the adapter and the saved state of an
 * [EpoxyController] to a [RecyclerView].
 *
 * Subclasses must override [createEpoxyController].
 */
abstract class EpoxyRecyclerFragment<Props>(@LayoutRes contentLayoutId: Int = 0) : StoreFragment<Props>(contentLayoutId) {
    /**
     * Nothing here sets this, so subclasses that hold a recycler override getRecyclerView.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Returns the [EpoxyController] that should control the recycler's adapter.
     *
     * In general, this should be stored in the subclass and returned by calling the method.
     *
     * @return A non-null [EpoxyController] that will regulate adapter management.
     */
    protected abstract fun createEpoxyController(): EpoxyController

    protected open fun getRecyclerView(): RecyclerView? =
        recyclerView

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
        createEpoxyController().onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(bundle: Bundle?) {
        super.onViewStateRestored(bundle)
        // State is restored before the adapter is attached, so the restored state is in place on
        // first layout.
        createEpoxyController().onRestoreInstanceState(bundle)
        getRecyclerView()?.adapter = createEpoxyController().adapter
    }

    // endregion
}
