/*
 * Backs a list cell that shows the comment count for one feed item and opens that item's comments
 * when tapped. mapStateToProps reads the item's total from the feeds state, and render turns that
 * count into the comments button's label. bind attaches one click listener to both the share and
 * comments buttons, and unbind removes both listeners and blanks the label.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openFeedItemComments
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import com.garvira.android.R
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.plurals as Plurals

/**
 * FeedItemCommentsCells is the views to show a feedItem comments count button.
 *
 * @property feedItemId The feed item id.
 */
class FeedItemCommentsCell(
    owner: LifecycleOwner,
    private val feedItemId: String
):
    StoreEpoxyModel<CommentCountProps>(
        owner,
        Layouts.feed_item_comments_cell) {

    init {
        // The id joins a fixed prefix with feedItemId, so each feed item gets its own model id.
        id("FeedItemCommentsCell", feedItemId)
    }

    private fun openComments(view: View) {
        view.context.openFeedItemComments(feedItemId)
    }

    override fun bind(view: View) {
        super.bind(view)
        // The share button and the comments button share this one listener, so both open the
        // comments screen.
        val onClick = View.OnClickListener { openComments(view) }
        view.findViewById<MaterialButton>(R.id.shareButton).setOnClickListener(onClick)
        view.findViewById<MaterialButton>(R.id.commentsButton).setOnClickListener(onClick)
    }

    override fun unbind(view: View) {
        view.findViewById<MaterialButton>(R.id.shareButton).setOnClickListener(null)
        // The label is blanked so that a recycled view never shows another item's count before
        // render runs again.
        view.findViewById<MaterialButton>(R.id.commentsButton).text = ""
        view.findViewById<MaterialButton>(R.id.commentsButton).setOnClickListener(null)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): CommentCountProps {
        // commentCount is null when the map has no entry for this feedItemId.
        return CommentCountProps(
            commentCount = state.feeds.totalCommentsCountForFeedItem[feedItemId]
        )
    }

    override fun render(props: CommentCountProps, prevProps: CommentCountProps?, view: View) {
        view.findViewById<MaterialButton>(R.id.commentsButton).text = props.commentCount.let { commentCount ->
            if (commentCount == null || commentCount == 0) {
                view.context.getString(R.string.no_comments_title)
            } else {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument, so 5 picks the form for 5 and fills in 5.
                view.resources.getQuantityString(
                    Plurals.comments_count_title_v2,
                    commentCount,
                    commentCount
                )
            }
        }
    }

}
