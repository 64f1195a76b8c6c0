/*
 * Holds one user account as an immutable record whose fields, other than id, username and name,
 * may be absent, with Gson annotations mapping several JSON keys onto differently named
 * properties. Besides the data, it offers a whole-day count of account age from the creation
 * timestamp and a merge that combines a newer, partial copy with an older one. Merge starts from
 * the receiver and only falls back to the other copy's value where the receiver's field is null,
 * so an empty set or zero count in the newer copy still wins.
 */
package com.garvira.android.models

import kotlin.math.ceil
import com.google.gson.annotations.SerializedName

/**
 * A user account.
 */
data class User(val id: UserId,
                val created: EpochTimestamp? = null,

                // Information
                val username: String,
                val name: UserName,
                val description: String? = null,

                // Images
                val image: Image? = null,
                val cover: Image? = null,

                @SerializedName("password") val hasPassword: Boolean? = null,
                val stripe: Boolean = false,
                @SerializedName("_me") val me: UserMe? = null,
                val email: String? = null,

                val allFormsCount: Int? = null,

                // Friends data
                val friends: Set<UserId>? = null,
                val friendsCount: Int? = null,
                val friendsPrivacy: PrivacyValue? = null,

                // Following data
                val following: Set<UserId>? = null,
                val followingCount: Int? = null,
                val followingPrivacy: PrivacyValue? = null,

                // Followers data
                val followers: Set<UserId>? = null,
                val followersCount: Int? = null,

                // Friend requests
                val friendsRequests: Set<Request>? = null,
                val friendsRequestsCount: Int? = null,

                // Reading Groups
                val readingGroups: List<Group>? = null,

                // annotations data
                val annotationsCount: Int? = null,

                @SerializedName("account_type") val accountType: AccountType? = null,

                val admin: Boolean? = null,

                val can: Can? = null,

                val connections: List<String>? = null,

                @SerializedName("accepted_terms_of_use") val acceptedTermsOfUse: List<String>? = null,

                @SerializedName("reading_objectives") val readingObjectives: ReadingObjectives? = null,

                val credits: Credits? = null,

                @SerializedName("has_subscription") val hasSubscription: Boolean? = null,

                val subscription: Subscription? = null,

                @SerializedName("publisher_credits") val publisherCredits: Map<PublisherId, Int>? = null
                
               )
{
    fun getCoverUrlOrDefault() : String
    {
        // TODO: hardcoded default value
        return this.cover ?: "https://storage.example/defaults/cover.jpg"
    }

    // Returns null when created is unknown; now defaults to the device clock in milliseconds and
    // can be passed in to get a fixed result, for example in tests.
    fun daysOnGarvira(now : Long = System.currentTimeMillis()) : Int?
    {
        return this.created?.let {
            // created holds seconds while now is in milliseconds, so the timestamp is scaled by
            // 1000 before subtracting.
            val msOnGarvira = now - (it.seconds * 1000)
            // Dividing by a Double keeps the fractional part of a day, since 86,400,000 ms make
            // one day; integer division would drop it before rounding.
            val daysOnGarvira = msOnGarvira / 86_400_000.0
            // Any partial day rounds up: an account created 90,000 seconds ago gives 90,000,000 /
            // 86,400,000 ≈ 1.04, reported as 2, while one created at exactly now gives 0.
            ceil(daysOnGarvira).toInt()
        }
    }
    
    // Keeps this user's values and fills the social/list fields it lacks from the older copy
    fun merge (old: User) =
        this.copy(allFormsCount = this.allFormsCount ?: old.allFormsCount,
                  friends = this.friends ?: old.friends,
                  followers = this.followers ?: old.followers,
                  following = this.following ?: old.following,
                  friendsRequests = this.friendsRequests ?: old.friendsRequests,
                  friendsCount = this.friendsCount ?: old.friendsCount,
                  followingCount = this.followingCount ?: old.followingCount,
                  followersCount = this.followersCount ?: old.followersCount,
                  friendsRequestsCount = this.friendsRequestsCount ?: old.friendsRequestsCount,
                  friendsPrivacy = this.friendsPrivacy ?: old.friendsPrivacy,
                  followingPrivacy = this.followingPrivacy ?: old.followingPrivacy,
                  readingGroups = this.readingGroups ?: old.readingGroups,
                  annotationsCount = this.annotationsCount ?: old.annotationsCount,
                  accountType = this.accountType ?: old.accountType,
                  can = this.can ?: old.can,
                  connections = this.connections ?: old.connections)
}
