/*
 * Builds a user's friends tab. newInstance puts the user id into the arguments, and a lazily
 * created TabFriendsEpoxyController renders the list. onStart asks the store for the data the list
 * shows. Every start dispatches friends, followers and following requests, each with limit 5 and
 * offset 0. A friend-requests fetch is added only when the shown id matches the signed-in id. The
 * inflated RecyclerView is handed to the base class through getRecyclerView and given an
 * UnpredictiveLinearLayoutManager after the view is created.
 */
package com.garvira.android.features.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.setUserId
import com.garvira.android.features.user.adapters.TabFriendsEpoxyController
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment
import kotlinx.android.synthetic.main.fragment_recycler_view.view.recyclerView

class TabFriendsFragment : EpoxyFragment() {

    companion object Factory {
        fun newInstance(userId: String) = TabFriendsFragment().apply {
            arguments = Bundle().apply { setUserId(userId) }
        }
    }

    /**
     * This throws IllegalStateException when the fragment was not built through newInstance and so
     * has no user id.
     */
    private val userId: String
        get() = arguments?.getUserId() ?: throw IllegalStateException()

    // EpoxyFragment

    private val controller by lazy { TabFriendsEpoxyController(this, userId) }

    /**
     * Returns the single lazy controller, which is created with this fragment and the user id on
     * first access.
     */
    override fun createEpoxyController(): TabFriendsEpoxyController {
        return controller
    }

    override fun getRecyclerView(): RecyclerView? =
        view?.recyclerView

    // Fragment

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Friend requests are fetched only when userId equals store.state.auth.id. For any other
        // user, only the three list requests below are sent.
        if (userId == store.state.auth.id) {
            store.dispatch(UserRequests.FetchFriendsRequests(userId))
        }

        store.dispatch(UserRequests.FetchFriends(userId, limit = 5, offset = 0))
        store.dispatch(UserRequests.FetchFollowers(userId, limit = 5, offset = 0))
        store.dispatch(UserRequests.FetchFollowing(userId, limit = 5, offset = 0))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.recyclerView.context)
    }
}
