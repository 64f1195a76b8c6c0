/*
 * Models a request or invitation between users, optionally tied to a reading group, course or
 * school, and read from JSON by Gson, with SerializedName renaming the group, course and school
 * ids. Type keeps the wire string for each kind of request. equals and hashCode are overridden
 * together over the same fields.
 */
package com.garvira.android.models

import com.garvira.android.extensions.EnumJsonAdapter
import java.util.Objects
import com.google.gson.annotations.JsonAdapter as GsonJsonAdapter
import com.google.gson.annotations.SerializedName

data class Request(
    val token: String,
    val created: EpochTimestamp? = null,
    @SerializedName("reading_group") val readingGroupId: String? = null,
    @SerializedName("course") val courseId: String? = null,
    @SerializedName("school") val schoolId: String? = null,
    val inviter: User? = null,
    val invitee: User? = null,
    val requester: User? = null,
    val receiver: User? = null,
    val type: Type
) {
    @GsonJsonAdapter(Type.JsonAdapter::class)
    enum class Type(private val serializedName: String) {
        FRIEND_REQUEST("friend request"),
        GROUP_INVITATION("invite user to reading group"),
        GROUP_REQUEST("request invite to reading group"),
        COURSE_REQUEST("request invite to course"),
        SCHOOL_JOIN_REQUEST("request invite to school"),
        UNKNOWN("unknown");

        /**
         * The adapter gets every constant, UNKNOWN, and the getter for each constant's wire
         * string.
         */
        companion object JsonAdapter : EnumJsonAdapter<Type>(values(), Type.UNKNOWN, Type::serializedName)
    }

    // Users are compared by id only; created, courseId, schoolId and receiver are not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other?.javaClass != Request::class.java) {
            return false
        } else {
            val rhs = other as Request
            return token == rhs.token &&
                readingGroupId == rhs.readingGroupId &&
                invitee?.id == rhs.invitee?.id &&
                inviter?.id == rhs.inviter?.id &&
                requester?.id == rhs.requester?.id &&
                type == rhs.type
        }
    }

    /**
     * Hashes the same fields that equals compares, using user ids rather than whole users, so
     * requests that are equal also hash equal.
     */
    override fun hashCode(): Int {
        return Objects.hash(
            token,
            readingGroupId,
            invitee?.id,
            inviter?.id,
            requester?.id,
            type
        )
    }
}
