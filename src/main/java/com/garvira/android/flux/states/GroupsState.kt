package com.garvira.android.flux.states

import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.Group
import com.garvira.android.models.PagesReadBoard
import com.garvira.android.models.Request
import org.rekotlin.StateType

/**
 * State of reading groups and their members.
 *
 * @property readingGroups Reading groups keyed by ID.
 * @property invitations Invitations by group ID.
 * @property requests Requests by group ID.
 * @property members Member IDs by group ID.
 * @property membersCount Member totals by group ID.
 * @property requestsCount Request totals by group ID.
 * @property invitationCount Invitation totals by group ID.
 * @property pagesLeaderBoard Pages-read leaderboard by group ID.
 * @property contributionBoard Contribution board by group ID.
 */
data class GroupsState(
    val readingGroups: Map<String, Group> = emptyMap(),
    val invitations: Map<String, List<Request>?> = emptyMap(),
    val requests: Map<String, List<Request>?> = emptyMap(),
    val members: Map<String, List<String>?> = emptyMap(),
    val membersCount: Map<String, Int?> = emptyMap(),
    val requestsCount: Map<String, Int?> = emptyMap(),
    val invitationCount: Map<String, Int?> = emptyMap(),
    val pagesLeaderBoard: Map<String, List<PagesReadBoard>> = emptyMap(),
    val contributionBoard: Map<String, List<ContributionBoard>> = emptyMap()
) : StateType
