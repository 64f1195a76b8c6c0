/*
 * Builds the next FeedsState from the app state's feeds slice for feed, comment, pin and privacy
 * actions, and returns it unchanged for any other action. Each feed keeps an ordered list of item
 * ids and a total count, while the items themselves sit in one feedItems map shared by all feeds.
 * Comment ids and counts are kept per feed item in the same paged way. Privacy changes are applied
 * before the request resolves and rolled back on failure, but only when a rollback value exists.
 * SetAuth resets the whole slice.
 */
package app.flux.reducers

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.CommentActions
import com.garvira.android.flux.actions.FeedActions
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.FeedsState
import org.rekotlin.Action

object FeedsReducer {
fun feedsReducer(action: Action, state: AppState): FeedsState = state.feeds.let {
    // SetFeed writes the page's ids into the feed's list at the offset and adds the items by id.
    // It replaces the feed's total count. Deleting a feed item changes nothing when that feed has
    // no id list yet.
    when (action) {
        is FeedActions.SetFeed -> it.copy(
            objects = it.objects + (action.feedType.feedId to it.objects[action.feedType.feedId].overwriteWithPadding(action.items.map { it.id }, action.offset, "")),
            feedItems = it.feedItems + action.items.associateBy { it.id },
            counts = it.counts + (action.feedType.feedId to action.totalCount)
        )
        is CommentActions.SetFeedComments -> it.copy(
            commentsForFeedItem = it.commentsForFeedItem + (action.feedItemId to it.commentsForFeedItem[action.feedItemId].overwriteWithPadding(action.comments.map { it.id }, action.offset, "")),
            totalCommentsCountForFeedItem = it.totalCommentsCountForFeedItem + (action.feedItemId to action.count)
        )
        is CommentActions.SetBatchCommentsCount -> it.copy(totalCommentsCountForFeedItem = it.totalCommentsCountForFeedItem + action.counts)
        is FeedActions.SetFeedItem -> it.copy(feedItems = it.feedItems + (action.item.id to action.item))
        is FeedActions.DeleteFeedItem -> it.let { state ->
            state.objects[action.feedType.feedId]?.let { state.copy(objects = state.objects + (action.feedType.feedId to (it - action.feedItemId))) } ?: state
        }.let { state ->
            // A deleted item can no longer stay pinned
            if (state.pinnedFeedItems[action.feedType.feedId] == action.feedItemId) {
                // The feed's key is removed from the pinned map instead of being mapped to null.
                state.copy(pinnedFeedItems = state.pinnedFeedItems - action.feedType.feedId)
            } else {
                // An item that was not the pinned one leaves the pin as it is.
                state
            }
        }
        is FeedRequests.DeleteComment -> it.run {
            // A feed item with no loaded comments gives an empty list after the delete.
            val comments = commentsForFeedItem[action.feedItemId]
            // A missing count is treated as 0.
            val count = totalCommentsCountForFeedItem[action.feedItemId]
            // The count drops by one but never below zero: 5 becomes 4, 0 stays 0 (max of -1 and
            // 0), and null becomes 0.
            copy(
                commentsForFeedItem = it.commentsForFeedItem + (action.feedItemId to (comments.orEmpty() - action.commentId)),
                totalCommentsCountForFeedItem = it.totalCommentsCountForFeedItem + (action.feedItemId to maxOf(count?.let { it - 1 } ?: 0, 0))
            )
        }
        is FeedRequests.UpdateFeedItemPrivacy ->
            it.feedItems[action.feedItemId]?.run { it.copy(feedItems = it.feedItems + (id to copy(acl = acl?.withPrivacyValue(action.privacyValue)))) } ?: it
        // Restores the previous privacy when the update was rejected
        is FeedRequests.UpdateFeedItemPrivacy.Failure -> action.source.rollbackPrivacyValue?.let { rollbackPrivacyValue ->
            it.feedItems[action.source.feedItemId]?.run { it.copy(feedItems = it.feedItems + (action.source.feedItemId to copy(acl = acl?.withPrivacyValue(rollbackPrivacyValue)))) }
        } ?: it
        is FeedRequests.FetchPinnedItem.Success -> action.pinnedFeedItem.let { pinnedFeedItem ->
            it.copy(pinnedFeedItems = it.pinnedFeedItems + (action.feedType.feedId to pinnedFeedItem?.id)).run {
                // The pin is recorded even when the fetch found no item, so the feed maps to null.
                // The item is cached only when it is present. Privacy updates apply only to items
                // already in feedItems, and an item whose acl is null stays null.
                pinnedFeedItem?.let { item -> copy(feedItems = feedItems + (item.id to item)) } ?: this
            }
        }
        is AuthActions.SetAuth -> FeedsState()
        else -> it
    }
}
}
