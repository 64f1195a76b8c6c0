/*
 * Shows a user's purchases as a paged Epoxy list, with an invoice download action on each row. The
 * fragment reads the user id from its arguments, builds the controller lazily with that id, and
 * asks the store to fetch that user's purchases once the view has started. The nested controller
 * maps app state to a total count and an offline flag. It builds one cell per purchase from a
 * paged data source and swaps the whole list for an offline placeholder when there is no
 * connection. Its footer shows either a loading indicator or an empty-state placeholder, depending
 * on the known count.
 */
package com.garvira.android.features.user

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.PurchaseItemCell
import com.garvira.android.components.PurchaseItemHolder
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.openDownloadPurchaseInvoice
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.RelativeCount
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.R.dimen as DimenIds
import com.garvira.android.R.drawable as DrawableIds
import com.garvira.android.R.layout as LayoutIds
import com.garvira.android.R.string as StringIds
import com.garvira.android.R.id as ViewIds

class UserPurchaseListFragment : EpoxyFragment(LayoutIds.userPurchaseListFragment) {

  /**
   * Lazy, so the arguments are read only when the controller is first needed rather than at
   * construction; a missing user id throws at that point.
   */
  private val controller by lazy {
    EpoxyController(
      this,
      getUserIdArgument(),
      this::onDownloadInvoiceClick
    )
  }

  /**
   * Throws IllegalStateException when the arguments or the user id are missing; both the
   * controller and the fetch request depend on this value.
   */
  private fun getUserIdArgument(): String {
    return checkNotNull(arguments?.getUserId())
  }

  private fun onDownloadInvoiceClick(purchaseItem: PurchaseItem) {
    // When the fragment is detached, context is null and the click does nothing.
    context?.openDownloadPurchaseInvoice(purchaseItem.purchaseId)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
    toolbar.setToolbarBackNavigation(this)

    // The dispatch waits until the view lifecycle reaches STARTED and is cancelled with the view,
    // so each newly created view sends its own fetch.
    viewLifecycleOwner.lifecycleScope.launchWhenStarted {
      store.dispatch(UserRequests.FetchPurchases(getUserIdArgument()))
    }
  }

  override fun createEpoxyController(): com.airbnb.epoxy.EpoxyController = controller

  override fun getRecyclerView(): RecyclerView? = view?.findViewById<RecyclerView>(ViewIds.recyclerView)

  private class EpoxyController(
    owner: LifecycleOwner,
    private val userId: String,
    private val onDownloadInvoiceClick: (PurchaseItem) -> Unit
  ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, PurchaseItem>(owner) {
    // Both fields are read from state on each mapping; totalCount is null while the store holds no
    // paged purchase data for this user.
    data class Props(
      val totalCount: RelativeCount?,
      val isOffline: Boolean
    )

    override fun mapStateToProps(state: AppState): Props {
      /**
       * Paged purchase data is stored per user id, so this controller only sees the user it was
       * built for.
       */
      val pagedData = state.users.purchaseItems[userId]
      return Props(
        totalCount = pagedData?.totalCount,
        isOffline = state.ui.isOffline
      )
    }

    override fun buildDataSourceFactory(): PagedDataSourceFactory<PurchaseItem> =
      DataSources.instance.purchaseItems(owner, userId)

    override fun buildItemModel(
      currentPosition: Int,
      item: PurchaseItem?
    ): EpoxyModel<*> {
      // A null item from the paged list throws IllegalArgumentException instead of producing a
      // cell.
      requireNotNull(item)
      // The id joins the item's string form with its position, so the same purchase at two
      // positions gets two distinct ids.
      return PurchaseItemCell(
        owner,
        PurchaseItemHolder(item).apply {
          onAction = { onDownloadInvoiceClick(item) }
        }
      ).id(
        item.toString(),
        currentPosition.toLong()
      )
    }

    // While offline, every loaded row is discarded and the list holds only the offline
    // placeholder.
    override fun addModels(models: List<EpoxyModel<*>>) {
      super.addModels(
        if (props.isOffline) {
          listOf(
            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
              EmptyDataSourcePlaceholder.Data(
                titleResId = StringIds.offlineTitle,
                imageResId = DrawableIds.offlineImage
              )
            )
          )
        } else models
      )
    }

    override fun addFooterModels(nextPage: Int) {
      // No footer while offline, because addModels has already replaced the content with the
      // offline placeholder.
      if (props.isOffline) return

      val totalCount = props.totalCount
      // Keep showing the loader while more pages may come; show the empty state only when nothing exists
      when {
        // A null count means the total is not yet known, so the loader is shown until state
        // supplies one.
        totalCount == null || totalCount.hasMoreThan(nextPage) -> {
          SpacerModel(
            "LoadingSpacer",
            heightResId = DimenIds.loadingSpacerHeight
          ).addTo(this)
          LoadingCell("LoadingIndicator").addTo(this)
        }
        // Reached only when the count is known and has no more than nextPage. If it is also not
        // empty, no footer is added at all.
        totalCount.hasNone -> {
          EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
            EmptyDataSourcePlaceholder.Data(
              titleResId = StringIds.purchasesEmptyTitle,
              imageResId = DrawableIds.purchasesEmptyImage
            )
          ).addTo(this)
        }
      }
    }
  }
}
