/*
 * Builds the rows of one user's friends tab from app state. mapStateToProps reads that user's four
 * relation counts and up to five entries of each relation into Props, and buildModels turns the
 * props into models. It shows a loading indicator while all counts are null, an empty placeholder
 * when the counts say there is nothing, and otherwise up to four sections, each with a header,
 * user cells and a spacer. buildModels reads props and store from BaseConnectedEpoxyController,
 * plus the constructor's userId and owner.
 */
package com.garvira.android.features.user.adapters

import android.content.Context

import androidx.lifecycle.LifecycleOwner

import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.UserCell
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.openSearch
import com.garvira.android.features.search.SearchFragment
import com.garvira.android.features.user.activities.UserListActivity
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Request
import com.garvira.android.ui.base.BaseConnectedEpoxyController

import com.garvira.android.R

/**
 * userId is the profile being shown, which is not necessarily the signed-in user; owner is passed
 * on to every user cell this controller builds.
 */
class TabFriendsEpoxyController(
    owner: LifecycleOwner,
    private val userId: String
) : BaseConnectedEpoxyController<TabFriendsEpoxyController.Props>(owner) {
    override fun buildModels() {
        // This spacer is added on every build, before any branch, so the first model and its id
        // stay the same whatever state follows.
        SpacerModel("__PositionAnchor__", heightDp = 1f).addTo(this)

        // All four counts are null when the user is absent from state. There is no return here, so
        // the checks below still run; with the user absent the lists are null too, and nothing
        // more is added.
        if (
            props.friendRequestsCount == null &&
            props.friendsCount == null &&
            props.followersCount == null &&
            props.followingCount == null
        ) {
            SpacerModel("LoadSpacer", heightDp = 8f).addTo(this)
            LoadingCell("LoadIndicator").addTo(this)
            SpacerModel("FooterSpacer", heightDp = 16f).addTo(this)
        }

        // For the current user, all four counts must be exactly 0, so null never counts as empty.
        // For another user, followersCount must be 0, friends and following may be 0 or null, and
        // requests are ignored. For example, another user with followers 0, friends null and
        // following 3 gives false, so the sections are built.
        val showPlaceholder = (props.isCurrentUser && props.friendRequestsCount == 0 && props.friendsCount == 0 && props.followersCount == 0 && props.followingCount == 0) ||
            (!props.isCurrentUser && props.followersCount == 0 && (props.friendsCount == null || props.friendsCount == 0) && (props.followingCount == null || props.followingCount == 0))
        if (showPlaceholder) {
            // Both the text and the button differ by whose profile this is: on your own profile
            // you are sent to search, and on another's you send a friend request.
            val title = if (props.isCurrentUser) R.string.empty_friends_title else R.string.friends_users_title
            val subtitle = if (props.isCurrentUser) R.string.empty_friends_subtitle else R.string.friends_users_subtitle
            val buttonTitle: Int
            val buttonListener: (Context) -> Unit
            if (props.isCurrentUser) {
                buttonTitle = R.string.friends_users_search_for_users
                // This opens search on its USERS tab, using the context passed in when the button
                // is tapped.
                buttonListener = { context -> context.openSearch(SearchFragment.SearchTab.USERS) }
            } else {
                buttonTitle = R.string.friends_users_add_friend
                buttonListener = { context ->
                    val currentUserId = props.currentUserId
                    if (currentUserId != null) {
                        // The request goes from the signed-in id to userId. If no one is signed
                        // in, currentUserId is null and the tap does nothing.
                        store.dispatch(UserRequests.PostFriendRequest(currentUserId, userId))
                    }
                }
            }
            // This replaces all sections; the placeholder and the section list are never built
            // together.
            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                data = EmptyDataSourcePlaceholder.Data(
                    titleResId = title,
                    subtitleResId = subtitle,
                    imageResId = R.drawable.emoji_scream,
                    button1 = EmptyDataSourcePlaceholder.ButtonData(
                        textResId = buttonTitle
                    ).apply {
                        // The listener is set after the button data is built, through apply, and
                        // is not passed to the constructor.
                        listener = buttonListener
                    }
                )
            ).addTo(this)
        } else {
            // Friend Requests
            props.friendRequests?.let { friendRequests ->
                if (friendRequests.isNotEmpty() && props.isCurrentUser) {
                    // The title uses the full count, while at most five rows follow. For example,
                    // 12 requests give a title showing 12 and five cells; "View all" opens the
                    // full list.
                    val title = appContext.getString(R.string.section_tab_title, appContext.getString(R.string.section_title_entity_users), props.friendRequestsCount)
                    SectionMedium.SectionMediumModel(
                        SectionMedium.Data(
                            title = title,
                            moreButtonTitleResId = R.string.view_all
                        ).apply {
                            action = { context ->
                                UserListActivity.start(context, userId, UserListEpoxyController.UserListType.FriendsRequests)
                            }
                        }
                    ).addTo(this)
                    for (request in friendRequests) {
                        // requester may be null; then both the cell data and the model id get a
                        // null id.
                        UserCell.UserCellConnector(owner, UserCell.CellData(request.requester?.id, mode = UserCell.Mode.ACCEPT_FRIEND_REQUEST)).id("FriendRequest", request.requester?.id).addTo(this)
                    }
                    // Each section's spacer has its own fixed id, so several sections can sit in
                    // one list without clashing.
                    SpacerModel("FriendRequestsHeaderSpacer", heightDp = 8f, backgroundResId = R.color.background).addTo(this)
                }
            }
            // Friends
            props.friends?.let { friends ->
                if (friends.isNotEmpty()) {
                    val title = appContext.getString(R.string.section_tab_title, appContext.getString(R.string.section_title_relation_friends), props.friendsCount)
                    SectionMedium.SectionMediumModel(
                        SectionMedium.Data(
                            title = title,
                            moreButtonTitleResId = R.string.view_all
                        ).apply {
                            action = { context ->
                                UserListActivity.start(context, userId, UserListEpoxyController.UserListType.Friends)
                            }
                        }
                    ).addTo(this)
                    for (id in friends) {
                        // The id prefix differs per section, so the same user listed in Friends
                        // and in Following gets two distinct model ids.
                        UserCell.UserCellConnector(owner, UserCell.CellData(id, mode = UserCell.Mode.INFO)).id("Friend", id).addTo(this)
                    }
                    SpacerModel("FriendsHeaderSpacer", heightDp = 8f, backgroundResId = R.color.background).addTo(this)
                }
            }
            // Following
            props.following?.let { following ->
                if (following.isNotEmpty()) {
                    val title = appContext.getString(R.string.section_tab_title, appContext.getString(R.string.section_title_relation_following), props.followingCount)
                    SectionMedium.SectionMediumModel(
                        SectionMedium.Data(
                            title = title,
                            moreButtonTitleResId = R.string.view_all
                        ).apply {
                            action = { context ->
                                UserListActivity.start(context, userId, UserListEpoxyController.UserListType.Following)
                            }
                        }
                    ).addTo(this)
                    for (id in following) {
                        UserCell.UserCellConnector(owner, UserCell.CellData(id, mode = UserCell.Mode.INFO)).id("Following", id).addTo(this)
                    }
                    SpacerModel("FollowingHeaderSpacer", heightDp = 8f, backgroundResId = R.color.background).addTo(this)
                }
            }
            // Followers
            props.followers?.let { followers ->
                if (followers.isNotEmpty()) {
                    val title = appContext.getString(R.string.section_tab_title, appContext.getString(R.string.section_title_relation_followers), props.followersCount)
                    SectionMedium.SectionMediumModel(
                        SectionMedium.Data(
                            title = title,
                            moreButtonTitleResId = R.string.view_all
                        ).apply {
                            action = { context ->
                                UserListActivity.start(context, userId, UserListEpoxyController.UserListType.Followers)
                            }
                        }
                    ).addTo(this)
                    // Every id in the list gets an INFO cell; followers has at most five entries,
                    // because of take(5) in mapStateToProps.
                    for (id in followers) {
                        UserCell.UserCellConnector(owner, UserCell.CellData(id, mode = UserCell.Mode.INFO)).id("Follower", id).addTo(this)
                    }
                    SpacerModel("FollowersHeaderSpacer", heightDp = 8f, backgroundResId = R.color.background).addTo(this)
                }
            }
        }
    }

    /**
     * If userId is not in state.users.objects, every count and list is null. isCurrentUser is
     * false when no one is signed in, because auth.id is then null and never equals userId. Each
     * relation set is turned into a list and cut to its first five entries, in the set's iteration
     * order.
     */
    override fun mapStateToProps(state: AppState) =
        Props(
            currentUserId = state.auth.id,
            isCurrentUser = userId == state.auth.id,
            friendRequestsCount = state.users.objects[userId]?.friendsRequestsCount,
            friendsCount = state.users.objects[userId]?.friendsCount,
            followersCount = state.users.objects[userId]?.followersCount,
            followingCount = state.users.objects[userId]?.followingCount,
            friendRequests = state.users.objects[userId]?.friendsRequests?.toList()?.take(5),
            friends = state.users.objects[userId]?.friends?.toList()?.take(5),
            followers = state.users.objects[userId]?.followers?.toList()?.take(5),
            following = state.users.objects[userId]?.following?.toList()?.take(5)
        )

    /**
     * A null count or list means that value is missing from state, which buildModels treats
     * differently from an empty or zero value.
     */
    data class Props(
        val currentUserId: String?,
        val isCurrentUser: Boolean,
        val friendRequestsCount: Int?,
        val friendsCount: Int?,
        val followersCount: Int?,
        val followingCount: Int?,
        val friendRequests: List<Request>?,
        val friends: List<String>?,
        val followers: List<String>?,
        val following: List<String>?
    )
}
