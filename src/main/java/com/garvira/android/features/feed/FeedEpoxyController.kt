/*
 * Builds the paged list for one feed type: optional caller-supplied header models, a post
 * composer, an empty-feed placeholder and the pinned item, then one cell per paged item id, then a
 * loading footer while more items remain. `createProps` derives `Props` from `AppState`, and the
 * header, item and footer builders all read those props. When offline, the paged models are
 * replaced by a single downloaded-books placeholder and the footer is skipped. Each ON_START of
 * the owner re-requests the pinned item.
 */
package com.garvira.android.features.feed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CreatePostModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.FeedItemCellModel
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.openDownloadedBooks
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import com.garvira.android.models.getItemType
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory
import app.core.AppConfig
import com.garvira.android.R

class FeedEpoxyController(
    private val feedType: FeedType,
    owner: LifecycleOwner,
    private val headerModelsBuilder: (() -> List<EpoxyModel<*>>)? = null
) : BaseConnectedPagedEpoxyController<FeedEpoxyController.Props, String>(owner) {

    init {
        // ON_START fires on every start of the owner, not only the first, so the pinned item is
        // fetched again each time the screen returns to the foreground.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // refresh the pinned item of this feed
                store.dispatch(FeedRequests.FetchPinnedItem(feedType))
            }
        })
    }

    override fun addFooterModels(currentPosition: Int) {
        val props = this.props
        if (props.isOffline) {
            return
        }

        // A null count means the total is not known yet, so the loading row is shown. Otherwise it
        // is shown only while the position is below the count. With 20 items, position 20 adds no
        // footer. The count already excludes the pinned item.
        if (props.totalItemCount == null || currentPosition < props.totalItemCount) {
            SpacerModel("LoadingHeaderSpacer", 8f).addTo(this)
            LoadingCell("LoadingIndicator").addTo(this)
            SpacerModel("LoadingFooterSpacer", 8f).addTo(this)
        }
    }

    override fun addHeaderModels(currentPosition: Int) {
        // Caller headers are added before the offline check, so they still appear while offline.
        super.addHeaderModels(currentPosition)

        headerModelsBuilder?.let { headerModels ->
            headerModels().forEach { it.addTo(this) }
        }

        // While offline, the composer, the empty placeholder and the pinned cell are all skipped.
        if (props.isOffline) {
            return
        }

        CreatePostModel(owner, feedType).addIf(props.allowPost, this)

        props.totalItemCount?.let { totalItemCount ->
            if (totalItemCount == 0 && props.pinnedFeedItemId == null) {
                val placeholderData = EmptyDataSourcePlaceholder.Data(
                    titleResId = R.string.your_feed_is_empty,
                    subtitleResId = if (props.isCurrentUserFeed) R.string.read_and_discuss_with_classmates else R.string.read_and_discuss,
                    imageResId = R.drawable.empty_feed
                )
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(placeholderData).addTo(this)
            }
        }

        props.pinnedFeedItemId?.let { pinnedFeedItemId ->
            val feedItem = props.feedItems[pinnedFeedItemId]
            FeedItemCellModel(
                owner,
                feedType,
                pinnedFeedItemId,
                feedItem
            ).addTo(this)
        }
    }

    override fun addModels(models: List<EpoxyModel<*>>) {
        // when offline the feed is replaced by a placeholder pointing to the downloaded books
        val modelsToAdd = if (props.isOffline) {
            // Student accounts get different title and subtitle wording.
            val emptyText = if (props.accountType == AccountType.STUDENT) {
                R.string.looks_like_your_library_is_empty
            } else {
                R.string.your_library_is_empty
            }
            val emptySubtext = if (props.accountType == AccountType.STUDENT) {
                R.string.you_can_download_the_books_slash_classics
            } else {
                R.string.for_the_best_experience_download
            }

            val buttonData = EmptyDataSourcePlaceholder.ButtonData(
                textResId = R.string.view_downloaded_books
            ).apply {
                listener = { it.openDownloadedBooks() }
            }

            val placeholderData = EmptyDataSourcePlaceholder.Data(
                titleResId = emptyText,
                subtitleResId = emptySubtext,
                imageResId = R.drawable.offline_library,
                button1 = buttonData
            )

            // The whole list of paged models collapses to this one placeholder.
            listOf(EmptyDataSourcePlaceholder.EmptyPlaceholderModel(placeholderData))
        } else {
            models
        }

        super.addModels(modelsToAdd)
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props.createProps(state, feedType)
    }

    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
        return DataSources.instance.feedItemsByType(owner, feedType)
    }

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
        // A null id throws `IllegalStateException`, so paged placeholders (unloaded positions) are
        // not supported here.
        checkNotNull(item)
        // the pinned item is already shown in the header
        if (item == props.pinnedFeedItemId) {
            // A 1-unit spacer still fills the position, with an id keyed by the item id.
            return SpacerModel("ItemPlaceholder$item", 1f)
        }
        val feedItem = props.feedItems[item]
        // A null item gives a null type here, which is not UNKNOWN, so null items fall through to
        // a regular cell.
        if (feedItem?.getItemType() == FeedItem.FeedItemType.UNKNOWN) {
            return SpacerModel("ItemPlaceholder$item", 1f)
        }

        // Read-aloud items are hidden unless `AppConfig.isEducationDebug` is set.
        if (feedItem?.getItemType() == FeedItem.FeedItemType.READ_ALOUDS && !AppConfig.isEducationDebug) {
            return SpacerModel("ItemPlaceholder$item", 1f)
        }

        // The model id joins the item's `toString()` with the position. A null item contributes
        // the string "null".
        return FeedItemCellModel(
            owner,
            feedType,
            item,
            feedItem
        ).id(feedItem.toString(), currentPosition.toString())
    }

    data class Props(
        val allowPost: Boolean,
        val totalItemCount: Int?,
        val pinnedFeedItemId: String?,
        val feedItems: Map<String, FeedItem?>,
        val isOffline: Boolean,
        val isCurrentUserFeed: Boolean,
        val accountType: AccountType?,
        val commentCounts: Map<String, Int?>
    ) {
        companion object {
            fun createProps(state: AppState, feedType: FeedType): Props {
                // Pinned items, counts and object lists are all keyed by `feedType.feedId`.
                val pinnedFeedItemId = state.feeds.pinnedFeedItems[feedType.feedId]
                val allowPost = feedType.canPost(state)

                // Example: a server count of 11 with a pinned item gives 10. A missing count stays
                // null.
                val totalItemCount = state.feeds.counts[feedType.feedId]
                    ?.let { total -> total - (if (pinnedFeedItemId != null) 1 else 0) }

                // Only ids in this feed's object list are mapped, and ids with no loaded item map
                // to null. If there is no list, the map is empty.
                val feedItems = state.feeds.objects[feedType.feedId]?.associate { id ->
                    id to state.feeds.feedItems[id]
                } ?: emptyMap()

                return Props(
                    allowPost,
                    totalItemCount,
                    pinnedFeedItemId,
                    feedItems,
                    state.ui.isOffline,
                    feedType.feedId == state.auth.id,
                    state.currentUser?.accountType,
                    state.feeds.totalCommentsCountForFeedItem
                )
            }
        }
    }
}
