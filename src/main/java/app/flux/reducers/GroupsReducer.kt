/*
 * Builds the next groups slice of the app state for each incoming action. The old maps are never
 * mutated: every branch returns a copy with new map entries added. Reading groups are written
 * through putReadingGroup, so a stored group is merged with incoming data instead of being
 * dropped. The paged lists of invitations, members and requests to join are written at the
 * action's offset, with a placeholder passed for padding. A SetAuth action resets the slice to an
 * empty GroupsState, and unmatched actions return it unchanged.
 */
package app.flux.reducers

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.GroupsActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.GroupsState
import com.garvira.android.models.Group
import com.garvira.android.models.GroupMe
import com.garvira.android.models.Request
import org.rekotlin.Action

/**
 * Holds no state of its own, so each result depends only on the action and the state passed in.
 */
object GroupsReducer {

  // Stores the group, merged into any group already kept under the same id.
  private fun putReadingGroup(id: String, newGroup: Group, state: GroupsState) = with(state) {
    val map = readingGroups.toMutableMap()
    // When no group is stored under the id, the new group is stored as it is. When one is stored,
    // the result of newGroup.merge is used; a null result makes the new group replace the stored
    // one outright.
    map[id] = map[id]?.let { newGroup.merge(it) ?: newGroup }
      ?: newGroup
    // Only readingGroups changes; every other map in the state is carried over by copy.
    state.copy(readingGroups = map)
  }

  /**
   * Reads only state.groups, so actions handled elsewhere cannot affect this slice.
   */
  fun reduce(action: Action, state: AppState): GroupsState {
    val groups = state.groups
    // Most branches that edit a single group (revoke, update, delete invitation, set request) do
    // nothing unless the group is already stored. AcceptGroupInvitation always stores the group,
    // and it also raises the member count, treating a missing count as zero (none stored becomes
    // 1, and 4 becomes 5). The decline, accept, remove-member and remove-invitation branches drop
    // entries by token or user id. Book removal writes the map directly and skips merging.
    return when (action) {
      is GroupsActions.SetGroup -> putReadingGroup(action.id, action.group, groups)
      is GroupsActions.SetBatch -> action.groups.fold(groups) { acc, group -> putReadingGroup(group.id, group, acc) }
      is GroupsRequests.FetchPagesReadLeaderBoard.Success -> groups.copy(
        pagesLeaderBoard = groups.pagesLeaderBoard + Pair(action.groupId, action.boards)
      )
      is GroupsRequests.FetchContributionLeaderBoard.Success -> groups.copy(
        contributionBoard = groups.contributionBoard + Pair(action.groupId, action.boards)
      )
      is GroupsActions.SetGroupInvitations -> {
        // The list kept for this group is overwritten from action.offset with the response. The
        // padding value passed in is a Request with an empty token and UNKNOWN type.
        val data = groups.invitations[action.groupId].overwriteWithPadding(
          action.response,
          action.offset, Request("", type = Request.Type.UNKNOWN)
        )
        // The count from the action replaces any stored count; it is not added to it.
        groups.copy(
          invitations = groups.invitations + Pair(action.groupId, data),
          invitationCount = groups.invitationCount + Pair(action.groupId, action.count)
        )
      }
      is GroupsActions.SetGroupMembers -> {
        // Only user ids are kept for members, with an empty string passed as padding.
        val data =
          groups.members[action.groupId].overwriteWithPadding(
            action.members.map { it.user.id },
            action.offset,
            ""
          )
        groups.copy(
          members = groups.members + Pair(action.groupId, data),
          membersCount = groups.membersCount + Pair(action.groupId, action.count)
        )
      }
      is GroupsActions.SetGroupMembersCount ->
        groups.copy(membersCount = groups.membersCount + Pair(action.groupId, action.count))

      is GroupsActions.SetBatchGroupMembersCount ->
        groups.copy(membersCount = groups.membersCount + action.counts)

      is GroupsActions.SetRequestsToJoin -> groups.copy(
        requests = groups.requests + Pair(
          action.groupId,
          groups.requests[action.groupId].overwriteWithPadding(
            action.response, action.offset,
            Request("", type = Request.Type.UNKNOWN)
          )
        ),
        requestsCount = groups.requestsCount + Pair(action.groupId, action.count)
      )

      is GroupsRequests.RevokeRequestToJoinReadingGroup -> groups.readingGroups[action.groupId]?.let {
        // Clears only the pending request token, and only when me is present; a null me stays
        // null.
        putReadingGroup(
          action.groupId,
          it.copy(me = it.me?.copy(request = null)),
          groups
        )
      } ?: groups

      is GroupsRequests.UpdateGroup<*> -> groups.readingGroups[action.groupId]?.let {
        // A Boolean value sets public to its negation, so true makes the group non-public. Any
        // other value is cast to String and used as the new name.
        putReadingGroup(
          action.groupId,
          when (action.value) {
            is Boolean -> it.copy(public = !action.value)
            else -> it.copy(name = action.value as String)
          },
          groups
        )
      } ?: groups

      is GroupsRequests.DeleteGroupRequest -> groups.readingGroups[action.groupId]?.let {
        // Clears the invitation when me exists; otherwise a default GroupMe is stored in its
        // place.
        putReadingGroup(
          action.groupId, it.copy(
            me = it.me?.copy(
              invitation = null
            ) ?: GroupMe()
          ), groups
        )
      } ?: groups

      is GroupsRequests.AcceptGroupInvitation ->
        putReadingGroup(
          action.readingGroup.id,
          action.readingGroup.copy(
            me = action.readingGroup.me?.copy(
              member = true,
              invitation = null
            ) ?: GroupMe(member = true)
          ), groups
        ).let { resultGroup ->
          resultGroup.copy(
            membersCount = resultGroup.membersCount + Pair(
              action.readingGroup.id,
              (resultGroup.membersCount[action.readingGroup.id]
                ?: 0) + 1
            )
          )
        }
      is GroupsActions.SetGroupRequest -> groups.readingGroups[action.groupId]?.let {
        // Stores the response token as this user's request, creating a GroupMe when none is
        // present.
        putReadingGroup(
          action.groupId, it.copy(
            me = it.me?.copy(
              request = action.response.token
            ) ?: GroupMe(request = action.response.token)
          ),
          groups
        )
      } ?: groups
      is GroupsActions.AddGroup ->
        putReadingGroup(action.group.id, action.group, groups)
      is UsersActions.SetReadingGroups -> action.response.fold(groups) { acc, group -> putReadingGroup(group.id, group, acc) }
      is GroupsRequests.DeclineGroupRequest ->
        groups.copy(requests = groups.requests + Pair(
          action.groupId,
          groups.requests[action.groupId]?.filter { it.token != action.token }
        ))
      is GroupsRequests.AcceptGroupRequest ->
        groups.copy(requests = groups.requests + Pair(
          action.groupId,
          groups.requests[action.groupId]?.filter { it.token != action.token }
        ))
      is GroupsRequests.RemoveMember ->
        groups.copy(members = groups.members + Pair(
          action.groupId,
          groups.members[action.groupId]?.filter { it != action.userId }
        ))
      is GroupsRequests.RemovePendingInvitation ->
        groups.copy(invitations = groups.invitations + Pair(
          action.groupId,
          groups.invitations[action.groupId]?.filter { it.token != action.token }
        ))
      is GroupsRequests.RemoveBookFromReadingGroup.Success ->
        groups.readingGroups[action.groupId]?.let { readingGroup ->
          groups.copy(readingGroups = groups.readingGroups + Pair(
            action.groupId,
            readingGroup.copy(forms = readingGroup.forms?.minus(action.formId))
          ))
        } ?: groups
      is AuthActions.SetAuth -> GroupsState()
      else -> groups
    }
  }
}
