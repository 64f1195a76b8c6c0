/*
 * Builds the store detail screen from app state in three parts. First comes a header section made
 * from the store's content list, then a paged grid of form ids loaded through this store's data
 * source, then a loading footer while more forms remain. Props are recomputed from AppState for
 * the controller's storeId. The header and footer hooks wrap the paged items and call their super
 * versions. Until the store appears in state, only a spacer and a spinner are shown.
 */
package com.garvira.android.features.explore

import androidx.lifecycle.LifecycleOwner
import androidx.paging.PagedList
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.bookstore.BookstoreFiltersEpoxyModel
import com.garvira.android.components.bookstore.BookstoreFormItem
import com.garvira.android.components.bookstore.BookstoreHeaderEpoxyModel
import com.garvira.android.components.bookstore.DisplayMode
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.LoadingCell
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Bookstore
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.DataSources

internal class StoreEpoxyController(
    owner: LifecycleOwner,
    val storeId: String
) : BaseConnectedPagedEpoxyController<StoreEpoxyController.Props, String>(owner) {

    /**
     * Store entries missing from the explore maps come back as null, which the hooks below treat
     * as not loaded or count unknown.
     */
    override fun mapStateToProps(state: AppState): Props = Props.create(state, storeId)

    override fun addHeaderModels(itemCount: Int) {
        super.addHeaderModels(itemCount)

        // With no bookstore yet, the method adds a spacer and a spinner and returns early, so no
        // header, contents or filters appear.
        val bookstore = props.bookstore ?: run {
            // Header
            SpacerModel("LoadingSpacer", 16f).addTo(this)

            // Loading
            LoadingCell("LoadingIndicator").addTo(this)

            return
        }

        BookstoreHeaderEpoxyModel(
            header = bookstore.header
        ).addTo(this)

        // The content index is passed as position, and entries that map to null are skipped.
        bookstore.contents.forEachIndexed { position, content ->
            createModel(
                content = content,
                lifecycleOwner = owner,
                position = position
            )?.addTo(this)
        }

        // A null count is treated as zero, so filters show only when the store has a footer and at
        // least one footer form.
        if (bookstore.footer != null && (props.totalFooterFormCount ?: 0) >= 1) {
            BookstoreFiltersEpoxyModel(
                storeId = storeId,
                selectedSortingOrder = props.selectedSortingOrder
            ).addTo(this)
        }
    }

    override fun addFooterModels(itemCount: Int) {
        val totalFormCount = props.totalFooterFormCount

        // The spinner shows while forms may remain: with a total of 40 and 20 items loaded it
        // shows, and at 40 it hides. An unknown total keeps it showing, and nothing is added
        // before the store loads.
        if (props.bookstore != null && (totalFormCount == null || itemCount < totalFormCount)) {
            // Footer
            SpacerModel("FooterLoadingSpacer", 8f).addTo(this)

            // Loading
            LoadingCell("FooterLoadingIndicator").addTo(this)
        }

        // Any models the super call adds come after the spinner.
        super.addFooterModels(itemCount)
    }

    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> =
        DataSources.instance.storeDetails(
            owner = owner,
            storeId = storeId
        )

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        // A null item makes require throw IllegalArgumentException, so every paged item must be
        // present when its model is built.
        require(item != null)

        return BookstoreFormItem(
            owner = owner,
            formId = item,
            displayMode = DisplayMode.GRID
        ).apply {
            // Combining position and form id keeps the ids distinct if the same form appears
            // twice.
            id("FooterForm", currentPosition.toString(), item)
            setEventSource("Store - Click Footer Book")
            setEventParams(mapOf("form" to item))
        }
    }

    override fun configurePagedList(builder: PagedList.Config.Builder) {
        super.configurePagedList(builder)

        // Each page holds five times spanCount items, for example 15 when spanCount is 3. Setting
        // it after super overrides any page size super sets.
        builder.setPageSize(spanCount * 5)
    }

    internal data class Props(
        val bookstore: Bookstore?,
        val totalFooterFormCount: Int?,
        val selectedSortingOrder: ExploreAction.SetSortingOrder.SortingOrder
    ) {
        companion object {
            /**
             * The store and its form count are looked up by storeId, but the sorting order comes
             * from one explore-wide field shared by every store.
             */
            fun create(state: AppState, storeId: String): Props = Props(
                bookstore = state.explore.stores[storeId],
                totalFooterFormCount = state.explore.storeTotalFooterFormCountMap[storeId],
                selectedSortingOrder = state.explore.storeFooterSortingOrder
            )
        }
    }
}
