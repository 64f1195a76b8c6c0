/*
 * Builds the Epoxy models for one feed item's detail screen. The screen has a header that renders
 * the item's payload according to its type, a paged list of comment cells, and a footer with a
 * loading indicator. Props come from AppState through Props.fromState and hold the feed item and
 * its comment total. Each assignment of props requests a forced rebuild, so the header and footer
 * follow state changes. Comment ids come from the data source built for feedItemId, and each id
 * becomes a CommentCell.
 */
package com.garvira.android.features.feed

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.ActionLabel
import com.garvira.android.components.CommentCell
import com.garvira.android.components.CourseCells2
import com.garvira.android.components.FeedGroupItem
import com.garvira.android.components.FeedItemCell
import com.garvira.android.components.FeedItemRows
import com.garvira.android.components.FeedReactionsCell
import com.garvira.android.components.FeedReadAloudItemCell
import com.garvira.android.components.FeedReviewItemCell
import com.garvira.android.components.HighlightCells
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.ReadAloudData
import com.garvira.android.components.SecondaryButtonCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.UserItemCell
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedItem
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.models.readingContext
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.R

class FeedDetailEpoxyController(
    owner: LifecycleOwner,
    private val feedItemId: String,
    private val userReport: UserReport? = null
) : BasePagedEpoxyController<String>(owner) {
    /**
     * Read only when a non-empty comment's model is built, where it becomes that cell's
     * editCallback, so it should be assigned before comments render.
     */
    var onReplyButtonPressed: ((String) -> Unit)? = null
    var props = Props()
        set(value) {
            field = value
            // Header and footer models read props rather than paged items, so a rebuild is
            // requested here to show the new feed item and comment total.
            requestForcedModelBuild()
        }

    /**
     * Adds three spacers forming a padded separator line. The index suffix keeps Epoxy ids unique
     * when several separators appear: index 0 gives PayloadSeparatorHeader0, PayloadSeparatorFill0
     * and PayloadSeparatorFooter0.
     */
    private fun addPayloadSeparator(index: Int) {
        SpacerModel("PayloadSeparatorHeader$index", 16f).addTo(this)
        SpacerModel(
            "PayloadSeparatorFill$index",
            1f,
            backgroundResId = R.color.separator,
            marginBottomDp = 16f,
            marginTopDp = 16f
        ).addTo(this)
        SpacerModel("PayloadSeparatorFooter$index", 16f).addTo(this)
    }

    override fun addFooterModels(itemCount: Int) {
        val totalCommentsCount = props.totalCommentCount
        // The loading indicator stays while the total is unknown or not yet reached. For example,
        // with a total of 12, an itemCount of 10 shows it and an itemCount of 12 hides it.
        if (totalCommentsCount == null || itemCount < totalCommentsCount) {
            SpacerModel("LoadSpacer", 8f).addTo(this)
            LoadingCell("LoadIndicator").addTo(this)
        }

        SpacerModel("FooterSpacer", 16f).addTo(this)

        super.addFooterModels(itemCount)
    }

    override fun addHeaderModels(itemCount: Int) {
        // The base header models are added first, so the feed item's own rows follow them.
        super.addHeaderModels(itemCount)
        // Until the feed item is in props, only the base header models are shown.
        val feedItem = props.feedItem ?: return

        FeedItemRows.FeedItemHeader(owner, FeedItemRows.FeedItemKey(feedItem.id)).addTo(this)

        when (feedItem.itemType) {
            FeedItem.FeedItemType.HIGHLIGHTS -> {
                feedItem.highlights?.forEachIndexed { index, highlight ->
                    val readingContext = feedItem.readingContext
                    // The cell is built with the feed item's reading context, while the open-quote
                    // action below uses the highlight's own reading context.
                    HighlightCells.HighlightItemCell(owner, HighlightCells.HighlightData(highlight, readingContext)).addTo(this)
                    // The button's model id is highlight.toString(), so two highlights with equal
                    // string forms would share an id.
                    SecondaryButtonCell(
                        highlight.toString(),
                        data = ActionLabel(
                            appContext.getString(R.string.openQuote),
                            onClick = {
                                it.openQuote(
                                    from = QuoteFragment.QuoteMode.Feed,
                                    quoteId = highlight.quoteId,
                                    readingContext = highlight.readingContext
                                )
                            }
                        )
                    ).addTo(this)
                    // Separators go only between entries. Three highlights get separators after
                    // indexes 0 and 1, and none after the last.
                    if (index + 1 < feedItem.highlights.size) {
                        addPayloadSeparator(index)
                    }
                }
            }

            FeedItem.FeedItemType.GROUP_CREATION, FeedItem.FeedItemType.GROUPS -> {
                feedItem.readingGroupId?.let { FeedGroupItem.FeedGroupItemCell(owner, it).addTo(this) }
            }

            FeedItem.FeedItemType.FRIENDS -> {
                feedItem.friendIds?.forEach { UserItemCell.UserItemCellComponent(owner, it).addTo(this) }
            }

            FeedItem.FeedItemType.COURSE_CREATION -> {
                feedItem.courseId?.let { CourseCells2.FeedCourseItemCell(owner, it).addTo(this) }
            }

            FeedItem.FeedItemType.POST_SCHOOL,
            FeedItem.FeedItemType.POST_COURSE,
            FeedItem.FeedItemType.POST_USER,
            FeedItem.FeedItemType.POST_READING_GROUP -> {
                // Only Text and Audio content produce a cell, and both use the same model id. Only
                // the text cell can receive a report.
                when (val itemContent = feedItem.content) {
                    is UserContent.Text -> {
                        // The report is only passed on when it concerns this feed item.
                        FeedItemCell(
                            "FreeForm$feedItemId",
                            owner,
                            feedItemId,
                            userReport = userReport.takeIf { feedItem.id == userReport?.contentId }
                        ).addTo(this)
                    }

                    is UserContent.Audio -> {
                        FeedItemCell("FreeForm$feedItemId", owner, feedItemId).addTo(this)
                    }
                    else -> {}
                }
            }

            FeedItem.FeedItemType.REVIEW_CREATION -> {
                FeedReviewItemCell(owner, feedItemId).addTo(this)
            }

            FeedItem.FeedItemType.READ_ALOUDS -> {
                val readingContext = feedItem.readingContext
                // Without a reading context, no read-aloud entries are shown at all, since each
                // ReadAloudData needs one.
                if (readingContext != null) {
                    feedItem.readAloudIds?.forEachIndexed { index, itemId ->
                        FeedReadAloudItemCell.EpoxyModel(
                            owner,
                            ReadAloudData(itemId, readingContext)
                        ).addTo(this)
                        if (index + 1 < feedItem.readAloudIds.size) {
                            addPayloadSeparator(index)
                        }
                    }
                }
            }

            else -> {}
        }

        // Reactions and the spacers framing them appear only for item types that allow reacting
        // and commenting.
        if (feedItem.itemType.canReactAndComment) {
            SpacerModel("ReactionsSpacer", 12f).addTo(this)
            FeedReactionsCell(owner, feedItemId = feedItem.id).addTo(this)
            SpacerModel("CommentsSpacer", 12f).addTo(this)
        }
    }

    /**
     * Supplies the paged comment ids for this feed item, which reach buildItemModel one at a time.
     */
    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> = DataSources.instance.feedItems(
        owner = owner,
        feedItemId = feedItemId
    )

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        // A null paged item is not expected and ends model building with an exception.
        if (item == null) throw IllegalStateException()
        return if (item.isEmpty()) {
            CommentCell(
                owner = owner,
                feedItemId = feedItemId,
                commentId = item,
                userReport = userReport
            ).apply {
                // Empty ids get a position-based model id so several of them don't collide. They
                // also get no edit callback.
                id("Placeholder", currentPosition.toLong())
            }
        } else {
            CommentCell(
                owner = owner,
                feedItemId = feedItemId,
                commentId = item,
                userReport = userReport
            ).apply {
                editCallback = onReplyButtonPressed
            }
        }
    }

    data class Props(
        val feedItem: FeedItem? = null,
        val totalCommentCount: Int? = null
    ) {
        companion object {
            /**
             * Both values are looked up by feedItemId. A missing entry yields null, which leaves
             * the header without item content and keeps the loading indicator in the footer.
             */
            fun fromState(state: AppState, feedItemId: String): Props {
                return Props(
                    feedItem = state.feeds.feedItems[feedItemId],
                    totalCommentCount = state.feeds.totalCommentsCountForFeedItem[feedItemId]
                )
            }
        }
    }
}
