/*
 * Declares the ReKotlin actions that carry group data into the store: single groups, batches,
 * member pages and counts, invitations and join requests. Each is a plain data class with no logic
 * of its own.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.Request
import com.garvira.android.network.models.HTTPUser
import org.rekotlin.Action

class GroupsActions {

    data class SetGroup(
        val id: String,
        val group: Group
    ): Action

    /**
     * One page of members starting at offset. Count is nullable, so a page can arrive without a
     * total.
     */
    data class SetGroupMembers(
        val groupId: String,
        val members: List<NestedUser>,
        val count: Int?,
        val offset: Int
    ): Action

    data class SetGroupMembersCount(
        val groupId: String,
        val count: Int?,
    ): Action

    /**
     * Batch form of SetGroupMembersCount, with one nullable count for each map key.
     */
    data class SetBatchGroupMembersCount(
        val counts : Map<String, Int?>
    ): Action

    data class SetGroupInvitations(
        val groupId: String,
        val response: List<Request>,
        val count: Int?,
        val offset: Int
    ): Action

    data class SetRequestsToJoin(
        val groupId: String,
        val response: List<Request>,
        val count: Int?,
        val offset: Int
    ): Action

    data class SetGroupRequest(
        val groupId: String,
        val response: HTTPUser.RequestToken
    ): Action

    data class AddGroup(
        val userId: String,
        val group: Group
    ): Action

    data class SetBatch(
        val groups: List<Group>
    ): Action
}
