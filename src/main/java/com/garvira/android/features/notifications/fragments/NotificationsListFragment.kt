/*
 * Shows the user's notifications through an Epoxy controller and marks them read on each start.
 * Every onStart fetches up to 50 notifications for the signed-in id. It then dispatches MarkAsRead
 * only when suId is null. It reuses the fragment_requests_tab layout and gives its recycler an
 * UnpredictiveLinearLayoutManager.
 */
package com.garvira.android.features.notifications.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.features.notifications.NotificationsEpoxyController
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.EpoxyFragment

class NotificationsListFragment : EpoxyFragment() {

    override fun getRecyclerView() = view?.findViewById<RecyclerView>(R.id.recycler_view)

    /**
     * Created lazily once per fragment instance, so every createEpoxyController call and any
     * recreated view get the same controller.
     */
    private val controller: NotificationsEpoxyController by lazy { NotificationsEpoxyController(this) }

    override fun createEpoxyController(): NotificationsEpoxyController = controller

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_requests_tab, container, false)
    }

    override fun onStart() {
        super.onStart()

        // With no auth id, nothing is fetched or marked read.
        store.state.auth.id?.let { id ->
            store.dispatch(NotificationsRequests.Fetch(id, limit = 50))
            // Whenever suId is set, the fetch still runs but the notifications are left unread.
            if (store.state.auth.suId == null) {
                store.dispatch(NotificationsRequests.MarkAsRead(id))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            UnpredictiveLinearLayoutManager(view.findViewById<RecyclerView>(R.id.recycler_view).context)
    }
}
