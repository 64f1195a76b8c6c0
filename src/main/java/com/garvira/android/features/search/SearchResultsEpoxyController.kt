/*
 * Builds a paged Epoxy list of search results and frames the items with a header and a footer
 * chosen from a total count held in app state. mapStateToProps turns the state into Props, holding
 * the count and the user's account type. The header and footer methods read those props to pick
 * loading indicators, a count title or an empty-results placeholder. buildItemModel passes each
 * item to a subclass and gives it a position-based id.
 */
package com.garvira.android.features.search

import androidx.annotation.AnyThread
import androidx.lifecycle.LifecycleOwner
import androidx.paging.PagedList
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.R.drawable as DrawableResources
import com.garvira.android.R.plurals as PluralResources
import com.garvira.android.R.string as StringResources

/**
 * Subclasses build only the per-item models. Header and footer logic treats a null count from
 * getTotalItemCount as "more items may follow", so spinners keep showing until a count arrives.
 */
abstract class SearchResultsEpoxyController<T : Any>(
      owner: LifecycleOwner,
      private val query: String,
      private val modelIdBaseKey: String,
      @AnyThread private val getTotalItemCount: (AppState) -> RelativeCount?
) : BaseConnectedPagedEpoxyController<SearchResultsEpoxyController.Props, SearchResultItem<T>>(owner) {
      override fun addHeaderModels(itemCount: Int) {
            super.addHeaderModels(itemCount)
            // Reads props once into a local, so the whole header comes from one snapshot and the
            // null checks on totalItemCount smart-cast.
            val props = props
            // Nothing loaded yet and more items are expected: show a loading indicator instead of the header
            if (itemCount == 0 &&
                  (props.totalItemCount == null || props.totalItemCount.hasMoreThan(itemCount))) {
                  SpacerModel("InitialLoadSpacer", 8f).addTo(this)
                  LoadingCell("InitialLoadIndicator").addTo(this)
            } else if (props.totalItemCount != null) {
                  // Whichever model the when yields is added after it. The empty branch adds its
                  // spacer inside the branch, so the spacer lands before the placeholder.
                  when {
                        props.totalItemCount.hasNone.not() -> SectionMedium.SectionMediumModel(
                              data = SectionMedium.Data(
                                    title = when (props.totalItemCount.relation) {
                                          // An exact count passes value both as the plural
                                          // quantity and as the format argument, so for example 1
                                          // and 7 pick different plural forms.
                                          RelativeCount.Relation.EQ -> getAppContext()
                                                .resources
                                                .getQuantityString(
                                                      PluralResources.searchResultsCount,
                                                      props.totalItemCount.value,
                                                      props.totalItemCount.value
                                                )
                                          // A lower-bound count uses a single "at least" string
                                          // rather than plurals.
                                          RelativeCount.Relation.GTE -> getAppContext()
                                                .resources
                                                .getString(StringResources.searchResultsCountAtLeast, props.totalItemCount.value)
                                    }
                              )
                        )
                        else -> {
                              SpacerModel("HeaderSpacer", 16f).addTo(this)
                              EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                                    data = EmptyDataSourcePlaceholder.Data(
                                          imageResId = DrawableResources.searchEmptyResults,
                                          title = getAppContext().getString(StringResources.searchEmptyResultsTitle, query),
                                          subtitleResId = when (props.userAccountType) {
                                                AccountType.STUDENT -> StringResources.searchEmptyResultsStudentMessage
                                                else -> StringResources.searchEmptyResultsMessage
                                          }
                                    )
                              )
                        }
                  }.addTo(this)
            }
      }

      override fun addFooterModels(itemCount: Int) {
            val props = props
            // Needs at least one item, so this indicator never shows together with the initial one
            // from the header. For example, 50 items loaded with an exact count of 120 shows it.
            if (itemCount >= 1 && (props.totalItemCount == null || props.totalItemCount.hasMoreThan(
                        itemCount
                  ))
            ) {
                  SpacerModel("SubsequentLoadSpacer", 8f).addTo(this)
                  LoadingCell("SubsequentLoadIndicator").addTo(this)
            }

            // Called last, so any base footer models follow the loading indicator; the header
            // calls super first for the mirror ordering.
            super.addFooterModels(itemCount)
      }

      override fun configurePagedList(builder: PagedList.Config.Builder) {
            super.configurePagedList(builder)

            // A prefetch distance of 5 asks for the next 50-item page when the list is within 5
            // items of its loaded end.
            builder
                  .setPageSize(50)
                  .setInitialLoadSizeHint(50)
                  .setPrefetchDistance(5)
      }

      final override fun buildItemModel(
            currentPosition: Int,
            item: SearchResultItem<T>?
      ): EpoxyModel<*> {
            // A null item throws IllegalArgumentException instead of producing a placeholder
            // model.
            require(item != null)
            // Ids pair modelIdBaseKey with the position, so item ids stay unique and stable for
            // each slot.
            return buildItemModelInternal(currentPosition, item)
                  .id(modelIdBaseKey, currentPosition.toLong())
      }

      protected abstract fun buildItemModelInternal(
            position: Int,
            item: SearchResultItem<T>
      ): EpoxyModel<*>

      private fun hasMoreItems(currentItemCount: Int, totalItemCount: Int?): Boolean {
            return totalItemCount == null || currentItemCount < totalItemCount
      }

      /**
       * userAccountType is null when state has no current user.
       */
      override fun mapStateToProps(state: AppState): Props {
            return Props(
                  totalItemCount = getTotalItemCount(state),
                  userAccountType = state.currentUser?.accountType
            )
      }

      data class Props(
            val totalItemCount: RelativeCount?,
            val userAccountType: AccountType?
      )
}
