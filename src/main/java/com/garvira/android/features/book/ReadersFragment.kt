/*
 * Shows a list of the readers of one form. newInstance stores the form id in the arguments, and
 * the controller built from it is handed to the base class through createEpoxyController.
 * getRecyclerView finds the list by id, and onViewCreated gives it a linear layout manager. A
 * readers request for the form is dispatched each time the fragment starts.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.extensions.formId
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.R

/**
 * Fragment for displaying a list of readers who are reading a particular form.
 */
class ReadersFragment : EpoxyFragment() {

    /**
     * Read from the arguments on every access; throws IllegalStateException if the fragment was
     * not created through newInstance.
     */
    private val formId: String
        get() = arguments?.formId ?: throw IllegalStateException()

    /**
     * The controller that backs the readers list.
     */
    private val controller : UserListEpoxyController by lazy {
        // Built on first use, so the arguments must already be set; the same instance is returned
        // by every createEpoxyController call.
        UserListEpoxyController(
            this,
            userListType = UserListEpoxyController.UserListType.Readers,
            formId = formId
        )
    }

    override fun createEpoxyController(): UserListEpoxyController = controller

    override fun getRecyclerView(): RecyclerView? {
        // Null before the view is created and after it is destroyed.
        return view?.findViewById<RecyclerView>(R.id.recycler_view)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_readers, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set on each new view, because a recreated view arrives without a layout manager.
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = UnpredictiveLinearLayoutManager(view.context)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so the readers are requested again each time the fragment becomes
        // visible, not only the first time.
        store.dispatch(FormsRequests.FetchReaders(formId = formId))
    }

    companion object Factory {
        fun newInstance(formId: String) = ReadersFragment().apply {
            arguments = Bundle().apply {
                this.formId = formId
            }
        }
    }
}
