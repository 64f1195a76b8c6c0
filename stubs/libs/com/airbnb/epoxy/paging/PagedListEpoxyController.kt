// Stand-in for com.airbnb.android:epoxy-paging, which no registry serves here: an EpoxyController
// (epoxy, served) that builds one model per item of a PagedList (paging 2, served), rebuilds as the
// list loads, and asks the list to load around each item whose model is bound.
package com.airbnb.epoxy.paging

import androidx.paging.PagedList
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyViewHolder

abstract class PagedListEpoxyController<T> : EpoxyController() {
    private var pagedList: PagedList<T>? = null
    /** The item models of the last build, by item position. */
    private var itemModels: List<EpoxyModel<*>> = emptyList()

    private val pagedListCallback = object : PagedList.Callback() {
        override fun onChanged(position: Int, count: Int) = requestModelBuild()
        override fun onInserted(position: Int, count: Int) = requestModelBuild()
        override fun onRemoved(position: Int, count: Int) = requestModelBuild()
    }

    /** The model of the item at [currentPosition]; [item] is null for a placeholder. */
    abstract fun buildItemModel(currentPosition: Int, item: T?): EpoxyModel<*>

    fun submitList(newList: PagedList<T>?) {
        pagedList?.removeWeakCallback(pagedListCallback)
        pagedList = newList
        newList?.addWeakCallback(null, pagedListCallback)
        requestModelBuild()
    }

    /** Builds every item's model again, even where the item did not change. */
    fun requestForcedModelBuild() {
        requestModelBuild()
    }

    final override fun buildModels() {
        val list = pagedList
        // Every item's model is built again on each build, where the library keeps a cache of item
        // models and rebuilds only those of changed items.
        itemModels = if (list == null) emptyList() else (0 until list.size).map { buildItemModel(it, list[it]) }
        addModels(itemModels)
    }

    /** Adds the item models; override to add models around them. */
    open fun addModels(models: List<EpoxyModel<*>>) {
        super.add(models)
    }

    override fun onModelBound(holder: EpoxyViewHolder, boundModel: EpoxyModel<*>, position: Int, previouslyBoundModel: EpoxyModel<*>?) {
        val itemPosition = itemModels.indexOfFirst { it.id() == boundModel.id() }
        val list = pagedList
        if (itemPosition >= 0 && list != null && itemPosition < list.size) {
            list.loadAround(itemPosition)
        }
    }
}
