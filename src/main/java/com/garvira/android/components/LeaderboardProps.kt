/*
 * Holds the props a leaderboard renders for one group: the signed-in user's id and that group's
 * pages-read and contribution boards, built from app state.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.PagesReadBoard

data class LeaderboardProps(
  val currentUserId: String?,
  val pagesRead: List<PagesReadBoard>,
  val contributionBoard: List<ContributionBoard>,
) {

  // Printed under the short name "Props".
  override fun toString(): String =
    "Props(currentUserId=$currentUserId, pagesRead=$pagesRead, contributionBoard=$contributionBoard)"

  companion object Factory {
    /**
     * Looks up both boards by groupId, so a group with no entry yields an empty list rather than
     * null.
     */
    fun fromState(state: AppState, groupId: String): LeaderboardProps = LeaderboardProps(currentUserId = state.currentUser?.id, pagesRead = state.groups.pagesLeaderBoard[groupId].orEmpty(), contributionBoard = state.groups.contributionBoard[groupId].orEmpty())
  }
}
