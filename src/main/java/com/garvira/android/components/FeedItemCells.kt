/*
 * Builds the ordered list of Epoxy models that form one feed item card, which FeedItemCellModel
 * passes to its EpoxyModelGroup constructor. A header keyed by item id and feed type always comes
 * first and a separator spacer always comes last. Between them, and only when the item is loaded,
 * come a payload cell picked by item type, a spacer, an optional see-more button and then either
 * reaction and comment cells or a contribute button. For list payloads only the first entry is
 * shown inline, and the remaining entries are counted into the see-more label.
 */
package com.garvira.android.components

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import com.garvira.android.models.UserContent
import com.garvira.android.models.readingContext
import com.garvira.android.R.color
import com.garvira.android.R.string

fun create(
    owner: LifecycleOwner,
    feedType: FeedType,
    feedItemId: String,
    feedItem: FeedItem?
): List<EpoxyModel<*>> {
    // The header and the footer separator are added whatever the state of feedItem, so a null item
    // still gives a two-model list.
    return ArrayList<EpoxyModel<*>>().apply {
        // Add the header
        add(
            FeedItemRows.FeedItemHeader(
                owner = owner,
                data = FeedItemRows.FeedItemKey(
                    feedItemId = feedItemId,
                    feedType = feedType
                )
            )
        )

        // Without a loaded item, everything from the payload cell through the action buttons is
        // skipped.
        if (feedItem != null) {

            // This is set only when a payload list holds more than one entry. Its presence later
            // adds the see-more button and suppresses the Contribute button.
            var seeMoreText: String? = null

            when (feedItem.itemType) {
                FeedItem.FeedItemType.HIGHLIGHTS -> {
                    feedItem.highlights?.run {
                        if (isNotEmpty()) {
                            if (size > 1) {
                                // The count leaves out the entry shown inline: with 4 highlights
                                // only the first is rendered and the label receives "3".
                                seeMoreText = appContext.getString(string.see_more_count, "${size - 1}")
                            }
                            add(
                                HighlightCells.HighlightItemCell(owner, HighlightCells.HighlightData(
                                    highlight = first(),
                                    readingContext = feedItem.readingContext
                                ))
                            )
                        }
                    }
                }
                FeedItem.FeedItemType.FRIENDS -> {
                    feedItem.friendIds?.run {
                        if (isNotEmpty()) {
                            if (size > 1) {
                                seeMoreText = appContext.getString(string.see_more_count, "${size - 1}")
                            }
                            // Only the first friend id gets a cell; the others are counted in
                            // seeMoreText.
                            add(UserItemCell.UserItemCellComponent(owner, first()))
                        }
                    }
                }
                FeedItem.FeedItemType.GROUPS,
                FeedItem.FeedItemType.GROUP_CREATION -> {
                    // A null readingGroupId adds no payload cell for either group type.
                    feedItem.readingGroupId?.run {
                        add(
                            FeedGroupItem.FeedGroupItemCell(
                                owner = owner,
                                readingGroupId = this
                            )
                        )
                    }
                }
                FeedItem.FeedItemType.POST_READING_GROUP,
                FeedItem.FeedItemType.POST_USER,
                FeedItem.FeedItemType.POST_COURSE,
                FeedItem.FeedItemType.POST_SCHOOL -> {
                    feedItem.content.run {
                        // Post types render a FeedItemCell only for audio or text content. Any
                        // other content kind adds no payload cell, though the spacer below is
                        // still added.
                        if (this is UserContent.Audio || this is UserContent.Text) {
                            add(
                                FeedItemCell(
                                    key = "FreeForm" + feedItemId,
                                    owner = owner,
                                    feedItemId = feedItemId
                                )
                            )
                        }
                    }
                }
                FeedItem.FeedItemType.COURSE_CREATION -> {
                    // A null courseId adds no payload cell.
                    feedItem.courseId?.run {
                        add(
                            CourseCells2.FeedCourseItemCell(owner, this)
                        )
                    }
                }
                FeedItem.FeedItemType.REVIEW_CREATION -> {
                    // Review creation always adds its cell, and the cell is identified by
                    // feedItemId rather than by fields of feedItem.
                    add(
                        FeedReviewItemCell(owner, feedItemId)
                    )
                }
                FeedItem.FeedItemType.READ_ALOUDS -> {
                    val readingContext = feedItem.readingContext
                    val readAloudIds = feedItem.readAloudIds
                    // Both the id list and the reading context are required. If either is missing,
                    // neither a payload cell nor see-more text is produced.
                    if (!readAloudIds.isNullOrEmpty() && readingContext != null) {
                        if (readAloudIds.size > 1) {
                            seeMoreText = appContext.getString(string.see_more_count, "${readAloudIds.size - 1}")
                        }
                        // The comment button is shown only when there is a single read-aloud. With
                        // 3 ids it is hidden and the label reads "2".
                        add(
                            FeedReadAloudItemCell.EpoxyModel(
                                owner = owner,
                                data = ReadAloudData(
                                    readAloudId = readAloudIds.first(),
                                    readingContext = readingContext,
                                    showCommentButton = readAloudIds.size == 1
                                )
                            )
                        )
                    }
                }
                else -> {
                }
            }

            // This spacer is added even when the item type produced no payload cell.
            add(SpacerModel("PayloadSpacer", 8f))

            // The see-more button opens the full feed item by its id.
            seeMoreText?.run {
                add(
                    SecondaryButtonCell(
                        key = "SeeMoreButton",
                        data = ActionLabel(
                            labelText = this,
                            onClick = {
                                it.openFeedItem(feedItem.id)
                            }
                        )
                    ))
            }

            // Reaction and comment cells depend only on the type's canReactAndComment flag.
            // Otherwise, a highlights card with no see-more text gets a Contribute button; this
            // includes a card with a null or empty highlight list.
            if (feedItem.itemType.canReactAndComment) {
                add(FeedReactionsCell(owner, feedItem.id))
                add(FeedItemCommentsCell(owner, feedItem.id))
            } else if (feedItem.itemType == FeedItem.FeedItemType.HIGHLIGHTS && seeMoreText == null) {
                // quoteId comes from the first highlight and is null when the list is null or
                // empty.
                add(
                    SecondaryButtonCell(
                        key = "Contribute",
                        data = ActionLabel(
                            labelText = appContext.getString(string.contribute),
                            onClick = {
                                it.openQuote(
                                    from = QuoteFragment.QuoteMode.Feed,
                                    quoteId = feedItem.highlights?.firstOrNull()?.quoteId,
                                    readingContext = feedItem.readingContext
                                )
                            }
                        )
                    )
                )
            }

        }

        // This is always the last model, so every card ends with the separator whatever its type
        // or load state.
        add(SpacerModel("FooterSeparator", 8f, backgroundResId = color.separator, marginStartDp = 8f))

    }
}
