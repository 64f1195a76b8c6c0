/*
 * Declares the rekotlin Action payloads for user data: users, profiles, friend and follower lists,
 * requests, reading groups, counts, privacy and reviews, mostly keyed by a user id string.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Profile
import com.garvira.android.models.Request
import com.garvira.android.models.Review
import com.garvira.android.models.User
import org.rekotlin.Action

/**
 * Only groups the nested action classes and has no state of its own.
 */
class UsersActions {
    data class SetUser(val user: User) : Action
    /**
     * Carries no data and is not a data class, so two instances are never equal to each other.
     */
    class ClearLookups() : Action
    data class SetProfile(val id: String, val profile: Profile) : Action
    /**
     * The count and privacy values are nullable, so an action can carry a list without them.
     */
    data class SetFriends(val id: String, val response:List<NestedUser>, val count: Int?, val privacy: PrivacyValue?) : Action
    data class SetFollowersCount(val id: String, val count:Int?) : Action
    data class SetFriendsPrivacy(val id: String, val privacy: PrivacyValue?) : Action
    data class SetFollowingPrivacy(val id: String, val privacy: PrivacyValue?) : Action
    /**
     * Unlike SetFriends and SetFollowing, this has no privacy value.
     */
    data class SetFollowers(val id: String, val response: List<NestedUser>, val count: Int?) : Action
    data class SetFollowing(val id: String, val response: List<NestedUser>, val count: Int?, val privacy: PrivacyValue?) : Action
    data class SetFriendsRequests(val id: String, val response: List<Request>, val count: Int?) : Action
    data class SetBatch(val users: List<User>) : Action
    data class SetReadingGroups(val id: String, val response: List<Group>) : Action
    data class SetReadingGroupsInvitations(val id: String, val response: List<Request>) : Action
    data class SetAnnotationsCount(val id: String, val count: Int?) : Action
    /**
     * Carries the offset of the page alongside the page itself.
     */
    data class SetClassmates(val userId: String, val offset: Int, val response: List<NestedUser>, val count: Int?) : Action
    data class SetClassmatesCount(val userId: String, val count: Int?) : Action
    data class SetReviews(val userId: String, val offset: Int, val response: List<Review>, val count: Int?) : Action
    /**
     * The only action here with no user or id field.
     */
    data class PurchaseLegalRetractionConfirmed(val dontShowAgain: Boolean) : Action
}
