/*
 * An Epoxy controller connected to app state that turns a group's leaderboards into list models.
 * mapStateToProps builds LeaderboardProps for groupId, and buildModels emits up to two model
 * groups, for pages read and for contributions, each skipped when its list is null or empty. A
 * group holds a header cell and the first LEADERBOARD_LIMIT entries ranked from 1. If the current
 * user appears further down that list, a separator and a row with the user's real rank are
 * appended.
 */
package com.garvira.android.components

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.R.color as Colors
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.plurals as Plurals
import com.garvira.android.R.string as Strings

class LeaderBoardEpoxyController(
    owner: LifecycleOwner,
    val context: Context,
    val groupId: String,
) : BaseConnectedEpoxyController<LeaderboardProps>(owner) {

    companion object {
        /**
         * Number of top rows shown per board before the current user's own row is considered.
         */
        const val LEADERBOARD_LIMIT = 5
    }

    /**
     * Recomputed from each new state for this controller's group, and buildModels reads the result
     * through props.
     */
    override fun mapStateToProps(state: AppState): LeaderboardProps = LeaderboardProps.fromState(state, groupId)

    override fun buildModels() {
        // A null or empty list produces no header and no group; the lambda argument is unused
        // because the list is read again from props.
        props.pagesRead
            .takeUnless(Collection<*>::isNullOrEmpty)
            ?.let {
                // Ranks come from the list position, so the list is taken as already ordered;
                // index 0 becomes rank 1.
                val models = mutableListOf<EpoxyModel<*>>(
                    CellView.CellItem(
                        CellView.CellData(
                            startIconResId = Drawables.leaderboardIcon,
                            iconTintResId = Colors.leaderboardIconTint,
                            titleResId = Strings.pagesReadLeaderboardTitle,
                        )
                    ),
                    *props.pagesRead
                        .take(LEADERBOARD_LIMIT)
                        .mapIndexed { index, boardEntry ->
                            LeaderboardRowCell(
                                owner,
                                LeaderboardEntry(
                                    rank = index + 1,
                                    userId = boardEntry.userId,
                                    countDescription = context.resources.getQuantityString(
                                        Plurals.pagesRead,
                                        boardEntry.pagesRead,
                                        boardEntry.pagesRead
                                    )
                                ),
                            )
                        }
                        .toTypedArray()
                )
                // Uses the first entry whose userId matches the current user, and adds it only
                // when it is not among the top entries, compared by equality; an entry at index 7
                // is shown after the separator with rank 8, and a user already in the top five
                // gets no extra row.
                props.pagesRead
                    .firstOrNull { it.userId == props.currentUserId }
                    ?.takeIf { it !in props.pagesRead.take(LEADERBOARD_LIMIT) }
                    ?.also { boardEntry ->
                        models.add(SpacerModel(
                            "CurrentUserRankedPagesReadSeparator",
                            heightDp = 1f,
                            backgroundResId = Colors.separator,
                            marginStartDp = 16f, marginEndDp = 16f,
                            marginTopDp = 16f, marginBottomDp = 16f,
                        ))
                        models.add(
                            LeaderboardRowCell(
                                owner,
                                LeaderboardEntry(
                                    rank = props.pagesRead.indexOf(boardEntry) + 1,
                                    userId = boardEntry.userId,
                                    countDescription = context.resources.getQuantityString(
                                        Plurals.pagesRead,
                                        boardEntry.pagesRead,
                                        boardEntry.pagesRead
                                    )
                                ),
                            )
                        )
                    }
                // The list becomes the group's content in the also block below.
                models
            }
            ?.also {
                // Fixed, distinct ids let Epoxy tell the two boards apart between rebuilds.
                EpoxyModelGroup(Layouts.leaderboardGroup, it)
                    .id("PagesBoard")
                    .addTo(this)
            }
        // Same layout as the pages board, with counts from contributions and the contributions
        // plural.
        props.contributionBoard
            .takeUnless(Collection<*>::isNullOrEmpty)
            ?.let {
                val models = mutableListOf<EpoxyModel<*>>(
                    CellView.CellItem(
                        CellView.CellData(
                            startIconResId = Drawables.leaderboardIcon,
                            iconTintResId = Colors.leaderboardIconTint,
                            titleResId = Strings.contributionsLeaderboardTitle,
                        )
                    ),
                    *props.contributionBoard
                        .take(LEADERBOARD_LIMIT)
                        .mapIndexed { index, boardEntry ->
                            LeaderboardRowCell(
                                owner,
                                LeaderboardEntry(
                                    rank = index + 1,
                                    userId = boardEntry.userId,
                                    countDescription = context.resources.getQuantityString(
                                        Plurals.contributions,
                                        boardEntry.contributions,
                                        boardEntry.contributions
                                    )
                                )
                            )
                        }
                        .toTypedArray()
                )
                // Same current-user rule as above: first matching entry, shown only when it falls
                // outside the top LEADERBOARD_LIMIT entries.
                props.contributionBoard
                    .firstOrNull { it.userId == props.currentUserId }
                    ?.takeIf { it !in props.contributionBoard.take(LEADERBOARD_LIMIT) }
                    ?.also { boardEntry ->
                        models.add(SpacerModel(
                            "CurrentUserRankedContributorReadSeparator",
                            heightDp = 1f,
                            backgroundResId = Colors.separator,
                            marginStartDp = 16f, marginEndDp = 16f,
                            marginTopDp = 16f, marginBottomDp = 16f,
                        ))
                        // The rank is the entry's position in the full list plus one, not its
                        // position among the rows shown.
                        models.add(LeaderboardRowCell(
                            owner,
                            LeaderboardEntry(
                                rank = props.contributionBoard.indexOf(boardEntry) + 1,
                                userId = boardEntry.userId,
                                countDescription = context.resources.getQuantityString(
                                    Plurals.contributions,
                                    boardEntry.contributions,
                                    boardEntry.contributions
                                )
                            )
                        ))
                    }
                models
            }
            ?.also {
                // Added after the pages group, so when both boards have entries the contributions
                // board comes second.
                EpoxyModelGroup(Layouts.leaderboardGroup, it)
                    .id("ContributionBoard")
                    .addTo(this)
            }
    }
}
