/*
 * Shows a horizontal strip of user avatars whose ids come from the given readers source resolved
 * against app state. Each render pushes the resolved ids into an inner controller, which rebuilds
 * the nested list: a leading spacer, then a separator and avatar per user, then a trailing spacer.
 * The nested RecyclerView gets its layout manager and adapter once at inflation, and is hidden on
 * unbind and shown again on bind.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.ui.base.BaseEpoxyController

class UserAvatarStripCell(
  owner: LifecycleOwner,
  override val data: UserAvatarStripData,
) : StoreEpoxyModel<List<String>?>(owner, Layouts.user_avatar_strip_cell) {

  init {
    // The id includes the string form of data, so strips with different sources get different ids.
    id("UserAvatarStripCell", data.toString())
  }

  override fun mapStateToProps(state: AppState): List<String>? = data.source.resolveReaders(state)

  private val epoxyController = InnerEpoxyController(owner)

  override fun render(props: List<String>?, previousProps: List<String>?, view: View) {
    // A null result is shown as an empty strip.
    epoxyController.userIds = props ?: emptyList()
  }

  override fun unbind(view: View) {
    view.findViewById<RecyclerView>(Ids.user_avatar_list).visibility = View.GONE
    super.unbind(view)
  }

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<RecyclerView>(Ids.user_avatar_list).visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    view.findViewById<RecyclerView>(Ids.user_avatar_list).apply {
      layoutManager = UnpredictiveLinearLayoutManager(
        view.context,
        RecyclerView.HORIZONTAL,
      )
      adapter = epoxyController.adapter
    }
  }

  fun hasStableIds(): Boolean = true

  class InnerEpoxyController(
      private val owner: LifecycleOwner
  ) : BaseEpoxyController() {
      var userIds: List<String> = listOf()
          set(value) {
              field = value
              // Each assignment triggers a model rebuild, even when the list is unchanged.
              requestModelBuild()
          }

      override fun buildModels() {
          FixedWidthComponent("HeaderSpacer", widthDp = 8f).addTo(this)
          userIds.forEach { user ->
              FixedWidthComponent("UserSeparator$user", widthDp = 8f).addTo(this)
              UserAvatarCell(owner, user).addTo(this)
          }
          FixedWidthComponent("FooterSpacer", widthDp = 16f).addTo(this)
      }

      override val recycleChildrenOnDetach: Boolean
          get() = false
  }
}
