/*
 * Drives a user's profile tab. newInstance stores the user id, and a lazily built
 * TabProfileEpoxyController renders the page. Each onStart dispatches the requests whose results
 * the page shows: the profile, the shelf count for Shelf.Slug.ALL, the annotations count, and one
 * more count chosen by the app's education flag. A parent can set selectTab, which onViewCreated
 * copies into the controller so the page can switch tabs.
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
import com.garvira.android.features.user.adapters.TabProfileEpoxyController
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.EpoxyFragment
import app.core.AppConfig
import kotlinx.android.synthetic.main.fragment_recycler_view.view.recyclerView

class TabProfileFragment : EpoxyFragment() {

    companion object Factory {
        fun newInstance(userId: String) = TabProfileFragment().apply {
            arguments = Bundle().apply { setUserId(userId) }
        }
    }

    /**
     * This throws IllegalStateException when arguments is null or holds no user id.
     */
    private val userId: String
        get() = arguments?.getUserId() ?: throw IllegalStateException()

    // EpoxyFragment
    var selectTab: ((UserFragment.UserTab) -> Unit)? = null

    private val controller by lazy { TabProfileEpoxyController(this, userId) }

    override fun createEpoxyController(): TabProfileEpoxyController {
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
        store.dispatch(UserRequests.FetchProfile(userId))
        store.dispatch(ShelvesRequests.FetchShelfCount(userId, Shelf.Slug.ALL))
        store.dispatch(UserRequests.FetchAnnotationsCount(userId))
        // When AppConfig.educationProduct.isEducation is true the classmates count is fetched,
        // otherwise the followers count. Exactly one of the two is dispatched per start.
        store.dispatch(
            if (AppConfig.educationProduct.isEducation) UserRequests.FetchClassmatesCount(
                userId)
            else UserRequests.FetchFollowersCount(userId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createEpoxyController().selectTab = selectTab
    }
}
