/*
 * Builds the recent-searches list: paged query strings become tappable cells, and a header is
 * chosen from Props mapped out of AppState. When the state has no recent queries, the header is an
 * empty placeholder; otherwise it is a section title with a clear button.
 */
package com.garvira.android.features.search

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView as Cell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.SectionMedium
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.R
import com.garvira.android.R.string as Strings

class RecentSearchesEpoxyController(
  owner: LifecycleOwner
) : BaseConnectedPagedEpoxyController<RecentSearchesEpoxyController.Props, String>(owner) {

  /**
   * Both hooks are optional and set by the host; while a hook is null, the matching tap does
   * nothing.
   */
  var clearButtonPressed: (() -> Unit)? = null
  var onQuerySelected: ((String) -> Unit)? = null

  override fun mapStateToProps(state: AppState): Props {
    return Props.fromState(state)
  }

  override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
    // Paged items must be loaded: a null item throws IllegalArgumentException instead of drawing a
    // blank cell.
    require(item != null)

    return Cell.CellItem(
      Cell.CellData(
        label = item
      ).apply {
        // The lambda captures this row's query, so a tap reports the exact string shown.
        onClick = { onQuerySelected?.invoke(item) }
      }
    )
  }

  override fun addHeaderModels(itemCount: Int) {
    super.addHeaderModels(itemCount)

    // The choice comes from props.recentQueries in the app state, not from the paged item count.
    if (props.recentQueries.isEmpty()) {
      EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
        EmptyDataSourcePlaceholder.Data(
          titleResId = Strings.no_recent_searches_title,
          subtitleResId = if (props.userAccountType == AccountType.STUDENT) Strings.no_recent_searches_student else Strings.no_recent_searches_teacher,
          imageResId = R.drawable.recent_searches_empty_image
        )
      ).addTo(this)
    } else {
      SectionMedium.SectionMediumModel(
        SectionMedium.Data(
          titleResId = Strings.last_searches,
          moreButtonTitleResId = Strings.clear_action
        ).apply {
          action = { clearButtonPressed?.invoke() }
        }
      ).addTo(this)
    }
  }

  data class Props(
    val recentQueries: List<String>,
    val userAccountType: AccountType?
  ) {
    companion object PropsFactory {
      /**
       * A missing current user leaves userAccountType null, and the placeholder subtitle then
       * falls back to the teacher text.
       */
      fun fromState(state: AppState): Props {
        return Props(
          recentQueries = state.search.recentQueries,
          userAccountType = state.currentUser?.accountType
        )
      }
    }
  }

  override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
    // The paged items come from this factory, bound to the same owner, while the header reads its
    // props from the store.
    return DataSources.instance.currentEmail(owner)
  }
}
