/*
 * Binds one row that shows a reaction character or a highlight color, plus a horizontal list of
 * the users behind it. The list's layout manager and spacing are set once at inflation. Each bind
 * resets the row, fills either section and attaches a fresh ReactionCrosslineEpoxyController built
 * from the same owner and user ids. resetViews runs at both bind and unbind, so a reused row never
 * keeps the previous reaction, counter or adapter.
 */
package com.garvira.android.features.reactions.viewHolders

import android.content.res.Configuration
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.components.GridSpacingDecoration.UniformSpacing
import com.garvira.android.extensions.getAppContext
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.models.Highlight
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.ui.createHighlightCounterDrawable
import kotlinx.android.synthetic.main.item_reaction_crossline.view.*

class ReactionCrosslineEpoxyModel(private val owner: LifecycleOwner,
                                  override val data: Data) : BaseEpoxyModel(R.layout.item_reaction_crossline) {

    init {
        id("ReactionCrosslineEpoxyModel", data.toString())
    }

    private fun resetViews(view: View) {
        with(view) {
            // Pairs with attachLifecycle in bind, so every bind starts from a detached
            // reactionView.
            reactionView.detachLifecycle()
            itemsRecyclerView.adapter = null
            colorHighlightLayout.visibility = View.GONE
            colorHighlightCounterImageView.visibility = View.GONE
            colorHighlightCounterTextView.visibility = View.GONE
            reactionView.clearDisplay()
            reactionContainer.visibility = View.GONE
        }
    }

    override fun bind(view: View) {
        super.bind(view)

        resetViews(view)

        view.reactionView.attachLifecycle(owner)

        // The reaction and color sections are independent. A Data with both shows both, and one
        // with neither shows only the user list.
        data.reaction?.let {
            with(view) {
                reactionContainer.visibility = View.VISIBLE
                reactionView.character = it
            }
        }

        data.color?.let { color ->
            with(view) {
                // The plural form follows the user count, with the color name inserted; for
                // example, three user ids pick the form for 3.
                colorHighlightCounterTextView.text = getAppContext()
                        .resources.getQuantityString(R.plurals.AndroidHeaderCountReaction,
                                data.userIds.size, getAppContext().getString(color.colorNameResId))

                colorHighlightCounterImageView.setImageDrawable(
                        context.createHighlightCounterDrawable(
                                if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                                        Configuration.UI_MODE_NIGHT_YES) {
                                    ReaderTheme.BLACK
                                } else {
                                    ReaderTheme.WHITE
                                },
                                color,
                                data.userIds.size
                        )
                )

                colorHighlightLayout.visibility = View.VISIBLE
                colorHighlightCounterImageView.visibility = View.VISIBLE
                colorHighlightCounterTextView.visibility = View.VISIBLE
            }
        }

        // The color name takes priority over the reaction as the identifier passed to each user
        // miniature; with neither, the identifier is empty.
        val identifier = data.color?.colorName ?: data.reaction ?: ""
        val epoxyController = ReactionCrosslineEpoxyController(owner, identifier, data.userIds)
        view.itemsRecyclerView.adapter = epoxyController.adapter
        // A new controller is created on every bind, and requesting a build fills the adapter just
        // attached.
        epoxyController.requestModelBuild()
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        view.itemsRecyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        // The decoration is added here rather than in bind, because each addItemDecoration call
        // stacks another decoration and the spacing would grow with every rebind.
        view.itemsRecyclerView.addItemDecoration(
                GridSpacingDecoration().apply {
                    offsetProvider = UniformSpacing(view.context.resources.getDimension(R.dimen.listItemSpacing).toDouble())
                }
        )
    }

    override fun unbind(view: View) {
        resetViews(view)
        super.unbind(view)
    }

    data class Data(
            val reaction: String? = null,
            val color: Highlight.Color? = null,
            val userIds: List<String>
    )
}
