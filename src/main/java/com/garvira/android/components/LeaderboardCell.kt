/*
 * Renders one group's leaderboard as a horizontally scrolling list nested inside an Epoxy cell.
 * Each bind builds a new LeaderBoardEpoxyController for the owner and group, attaches its adapter
 * and a horizontal UnpredictiveLinearLayoutManager to the cell's RecyclerView, then asks the
 * controller to build its models.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyModel
import com.garvira.android.R

class LeaderboardCell(private val owner: LifecycleOwner,
  private val groupId: String) : BaseEpoxyModel(R.layout.leaderboard_cell) {

    init {
        // The id is fixed, so every LeaderboardCell gets the same model id whatever its groupId.
        id("LeaderboardCell")
    }

    override fun bind(view: View) {
        super.bind(view = view)
        val leaderboardController =
            LeaderBoardEpoxyController(owner = owner,
                context = view.context,
                groupId = groupId)
        val linearLayoutManager =
            UnpredictiveLinearLayoutManager(context = view.context,
                orientation = LinearLayoutManager.HORIZONTAL,
                reverseLayout = false)
        view.findViewById<RecyclerView>(R.id.leaderboardList).apply {
            layoutManager = linearLayoutManager
            adapter = leaderboardController.adapter
        }
        leaderboardController.requestModelBuild()
    }
}
