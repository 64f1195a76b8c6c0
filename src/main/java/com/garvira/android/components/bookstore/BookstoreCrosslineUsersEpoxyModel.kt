/*
 * Shows a full-width row of user miniatures for a crossline. Each bind batch-fetches all listed
 * user ids, and buildCrosslineModels adds one UserMiniatureModel per id to the inner controller,
 * each with a click event name and per-user params.
 */
package com.garvira.android.components.bookstore

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import analytics.crosslineUserMetadata
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.components.UserMiniatureModel
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.BookstoreContent

/**
 * As a data class, its equals and hashCode come only from owner and crosslineUsers.
 */
data class BookstoreCrosslineUsersEpoxyModel(
  private val owner: LifecycleOwner,
  private val crosslineUsers: BookstoreContent.Crossline.Users)
  : BaseBookstoreCrosslineEpoxyModel(R.layout.item_crossline_users) {

  init {
    // The id comes from the content's string form, so different user lists produce different ids.
    id("BookstoreCrosslineUsers", crosslineUsers.toString())
    spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
  }

  override fun bind(view: View) {
    super.bind(view)

    // One batch request covers every user id shown in the row.
    store.dispatch(UserRequests.BatchFetch(crosslineUsers.userIds))
  }

  /**
   * The index is part of each child id, so a repeated user id still yields a distinct id per
   * position, e.g. ("User","1","u7").
   */
  override fun buildCrosslineModels(controller: EpoxyController) {
    crosslineUsers.userIds
      .forEachIndexed { index, userId ->
        UserMiniatureModel(owner, userId).also { item ->
          item.id("User", index.toString(), userId)
          item.setEventName("Store - Click Crossline User")
          // Event params are derived per user id from the crossline content.
          item.setEventParams(crosslineUsers.crosslineUserMetadata(userId))
        }.addTo(controller)
      }
  }

  override val crosslineContent: BookstoreContent.Crossline
    get() = crosslineUsers

  override fun findRecyclerView(view: View): RecyclerView {
    return view.findViewById(R.id.recyclerView)
  }
}
