/*
 * Shows a user's classmates as an Epoxy-driven list. newInstance stores the user id in the
 * arguments. That id then feeds both the lazily created UserListEpoxyController, in Classmates
 * mode, and the fetch request dispatched to the store on each start. The inflated RecyclerView
 * goes to the base class through getRecyclerView and gets an UnpredictiveLinearLayoutManager once
 * the view exists.
 */
package com.garvira.android.features.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment
import kotlinx.android.synthetic.main.fragment_recycler_view.view.recyclerView

class ClassmatesFragment : EpoxyFragment() {

    companion object Factory {
        /**
         * Use this rather than the bare constructor, because without the arguments Bundle the
         * userId getter throws.
         */
        fun newInstance(userId: String) = ClassmatesFragment().apply {
            arguments = Bundle().apply { setUserId(userId) }
        }
    }

    /**
     * This is read again on every access and throws IllegalStateException when arguments is null
     * or yields no user id.
     */
    private val userId: String
        get() = arguments?.getUserId() ?: throw IllegalStateException()

    // EpoxyFragment
    private val controller by lazy {
        UserListEpoxyController(this, UserListEpoxyController.UserListType.Classmates, userId)
    }

    /**
     * Always returns the same lazy controller, so the base class and any other caller share one
     * instance and its state.
     */
    override fun createEpoxyController(): UserListEpoxyController {
        return controller
    }

    override fun getRecyclerView(): RecyclerView? =
        view?.recyclerView

    // Fragment

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Dispatched on every start with limit 50 and offset 0, so returning to the screen
        // requests the list again.
        store.dispatch(UserRequests.FetchClassmates(userId, limit = 50, offset = 0))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context)
    }
}
