/*
 * Shows the reaction strip for one feed item, bound to the owner's lifecycle with that item as the
 * reaction target.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

class FeedReactionsCell(
    private val owner: LifecycleOwner,
    private val feedItemId: String,
) : BaseEpoxyModel(R.layout.feed_reactions_cell) {

  init {
    // The id joins a fixed prefix with the item id, so each item gets its own model.
    id("FeedReactionsCell", feedItemId)
  }

  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<ReactionStrip>(R.id.reactionStrip).bind(owner, ReactionStrip.Data(
      target = ReactionTarget.Activity(feedItemId)
    ))
  }

  override fun unbind(view: View) {
    // Unbinds the strip before the base unbind, reversing bind's order.
    view.findViewById<ReactionStrip>(R.id.reactionStrip).unbind()
    super.unbind(view)
  }

}
