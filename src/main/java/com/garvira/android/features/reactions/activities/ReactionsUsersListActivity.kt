/*
 * Shows who reacted to a target: it resolves the reaction target from the launching intent, reads
 * that target's reactions from the store state, and hands them with the current user to the Epoxy
 * controller. It then dispatches a batch fetch for the reacting users' ids. If the intent has no
 * target or the state has no reactions, props are never set.
 */
package com.garvira.android.features.reactions.activities

import android.os.Bundle
import com.garvira.android.R
import com.garvira.android.extensions.getReactionTarget
import com.garvira.android.features.reactions.adapters.ReactionUsersEpoxyController
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.User
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseActivity
import kotlinx.android.synthetic.main.reactions_users_list_activity.*

class ReactionsUsersListActivity : BaseActivity() {
    private val adapter by lazy { ReactionUsersEpoxyController(this, this, intent.getReactionTarget()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reactions_users_list_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        activity_recycler_view.layoutManager = UnpredictiveLinearLayoutManager(this)
        // Reading adapter here creates the lazy controller, which reads the intent's reaction
        // target at this point.
        activity_recycler_view.adapter = adapter.adapter

        intent.getReactionTarget()?.let { target ->
            target.getReactions(store.state)?.let { reactions ->
                adapter.props = ReactionUsersEpoxyController.Props(reactions, store.state.currentUser)
                // Collects the user ids of every reaction, so a user who gave several reactions
                // appears once per reaction in the batch request.
                val userIds = ArrayList<String>()
                reactions.map {
                    userIds.addAll(it.users)
                }
                // The fetch is dispatched after props are set, so the rows appear before the user
                // data arrives.
                store.dispatch(UserRequests.BatchFetch(userIds.toList()))
            }
        }
    }
}
