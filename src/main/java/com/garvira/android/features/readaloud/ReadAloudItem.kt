/*
 * Shows one read-aloud as a list row: a cell for the read-aloud itself, a button with its comment
 * count and a replies button. Props come from the app store through mapStateToProps, and render
 * pushes them into the views. bind and unbind attach and clear the click handlers, which use the
 * item's key and not the props.
 */
package com.garvira.android.features.readaloud

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.extensions.openReadAloudComments
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton

class ReadAloudItem(
    owner: LifecycleOwner,
    override val data: ReadAloudKey
) : StoreEpoxyModel<ReadAloudItem.Props>(owner, R.layout.item_readaloud) {

    init {
        // The model id is the key's string form, so the key's toString decides which rows Epoxy
        // treats as the same item.
        id(data.toString())
    }

    override fun unbind(view: View) {
        // The cell and both listeners are cleared before super.unbind, so a recycled view keeps
        // neither this item's data nor handlers that open its read-aloud.
        view.findViewById<ReadAloudCell>(R.id.readAloudCell).bind(null)

        view.findViewById<MaterialButton>(R.id.commentCountButton).setOnClickListener(null)
        view.findViewById<MaterialButton>(R.id.repliesButton).setOnClickListener(null)

        super.unbind(view)
    }

    override fun bind(view: View) {
        super.bind(view)

        view.findViewById<MaterialButton>(R.id.commentCountButton).setOnClickListener {
            view.context.openReadAloudComments(data.readAloudId, data.readingContext)
        }
        view.findViewById<MaterialButton>(R.id.repliesButton).setOnClickListener {
            view.context.openReadAloud(data.readAloudId, data.readingContext, true)
        }
    }

    override fun render(props: Props, oldProps: Props?, view: View) {
        view.findViewById<ReadAloudCell>(R.id.readAloudCell).bind(props.readAloudCellProps)
        val commentCount = props.commentCount
        view.findViewById<MaterialButton>(R.id.commentCountButton).apply {
            // With no replies entry in state the count is null and setTextOrHide gets null.
            // Otherwise the count's value both picks the plural form and fills it: a value of 3
            // gives the plural text formatted with 3.
            val countText = commentCount?.let { count ->
                view.resources.getQuantityString(
                    R.plurals.global_comment_plural,
                    count.value,
                    count.value
                )
            }
            setTextOrHide(countText)
        }
    }

    override fun mapStateToProps(state: AppState): Props {
        // Replies may not be in state yet, and then commentCount stays null.
        val replies = state.readAlouds.repliesForReadAloud[data.readAloudId]

        return Props(
            readAloudCellProps = ReadAloudCell.CellProps.create(state, data.readAloudId, data.readingContext),
            commentCount = replies?.totalCount
        )
    }

    data class Props(
        val readAloudCellProps: ReadAloudCell.CellProps?,
        val commentCount: RelativeCount?
    )
}
