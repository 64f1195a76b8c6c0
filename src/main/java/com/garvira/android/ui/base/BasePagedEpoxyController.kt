/*
 * Paged Epoxy controller base. It lazily builds a LiveData of PagedList from the subclass's data
 * source factory and observes it with owner, sending each list to submitList. Every model list is
 * wrapped as validation, header hook, page models, then footer hook. Resetting removes the
 * observer, detaches the current list and clears the reference, so the next attach or build
 * request creates a fresh list.
 */
package com.garvira.android.ui.base

import android.view.View
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.paging.PagedListEpoxyController
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.MainThreadExecutor
import com.garvira.android.extensions.validateModels
import app.core.AppConfig
import app.core.BuildType

abstract class BasePagedEpoxyController<Item>(
    protected val owner: LifecycleOwner
) : PagedListEpoxyController<Item>() {

    protected open val recycleChildrenOnDetach: Boolean = true

    /**
     * Null means no list has been built yet, or the last one was reset.
     */
    private var pagedListLiveData: LiveData<PagedList<Item>>? = null

    @MainThread
    protected abstract fun buildDataSourceFactory(): DataSource.Factory<Int, Item>

    /**
     * The defaults are pages of 20 items with placeholders off; an override receives the same
     * builder and can change both.
     */
    protected open fun configurePagedList(builder: PagedList.Config.Builder) {
        builder
            .setPageSize(20)
            .setEnablePlaceholders(false)
    }

    private fun buildPagedListLiveData() {
        // This guard makes repeated attaches and build requests reuse the existing LiveData
        // instead of rebuilding it.
        if (pagedListLiveData != null) return

        val pagedListBuilderSource = buildDataSourceFactory()
        val pagedListBuilderConfig = PagedList.Config.Builder().also(this::configurePagedList).build()
        pagedListLiveData = LivePagedListBuilder(pagedListBuilderSource, pagedListBuilderConfig).apply {
            // Page loads from the data source run on the main thread through this executor.
            setFetchExecutor(MainThreadExecutor)
        }.build().apply {
            // The observation is bound to owner's lifecycle, so submitList is only called while
            // owner is active.
            observe(owner, ::submitList)
        }
    }

    private fun resetPagedListLiveData() {
        // The observer is removed before the list is detached, so the old list cannot submit
        // again.
        pagedListLiveData?.removeObservers(owner)
        pagedListLiveData?.value?.detach()
        pagedListLiveData = null
    }

    // region Hooks
    protected open fun buildPositionAnchorModel(): EpoxyModel<*>? {
        // The span override returns the total span count, so in a grid this spacer takes a whole
        // row.
        return SpacerModel("__PositionAnchor__", 1f).apply {
            spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
        }
    }

    protected open fun addHeaderModels(modelCount: Int) {
        // If buildPositionAnchorModel returns null, no header model is added.
        buildPositionAnchorModel()?.addTo(this)
    }

    protected open fun addFooterModels(modelCount: Int) {
    }

    override fun addModels(models: List<EpoxyModel<*>>) {
        // Precede
        if (AppConfig.buildEnvironment == BuildType.Debug) {
            // Only the page models are validated here; header and footer models are added after
            // this check.
            validateModels(this, models)
        }
        // modelCount counts page models only; for a 20-item page, both hooks receive 20, whatever
        // they add themselves.
        addHeaderModels(models.size)

        super.addModels(models)

        // Append
        addFooterModels(models.size)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        (recyclerView.layoutManager as? LinearLayoutManager)?.setRecycleChildrenOnDetach(recycleChildrenOnDetach)
        // The first attach starts observing the paged list.
        buildPagedListLiveData()

        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            // Release this controller's adapter once the view leaves its window
            override fun onViewDetachedFromWindow(v: View) {
                val rv = v as RecyclerView
                if (rv.adapter == adapter) {
                    rv.adapter = null
                }
            }
        })
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The paged list is reset before super, so reattaching builds a new list from a fresh
        // factory.
        resetPagedListLiveData()

        super.onDetachedFromRecyclerView(recyclerView)
    }

    protected open fun invalidate() {
        // The next attach or build request calls buildDataSourceFactory again.
        resetPagedListLiveData()
    }

    override fun requestModelBuild() {
        // A build request also creates the paged list if none exists, even before any attach.
        buildPagedListLiveData()
        super.requestModelBuild()
    }

    override fun requestDelayedModelBuild(delayMs: Int) {
        buildPagedListLiveData()
        super.requestDelayedModelBuild(delayMs)
    }
    // endregion
}
