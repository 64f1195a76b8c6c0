/*
 * Shows pending requests to join a group as a paged Epoxy list. Each request row is rendered as a
 * user cell in GROUP_REQUEST mode. On start the fragment dispatches a fetch for the group's
 * requests. A store connection made in onCreate maps state into the request count. Each new count
 * forces the controller to rebuild, which decides between an empty-state placeholder in the header
 * and a loading indicator in the footer. The group id in the arguments is required by the
 * controller, the props mapping and the fetch, and each throws without it.
 */
package com.garvira.android.features.group.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.setGroupId
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Request
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory

class TabRequestsFragment: EpoxyFragment() {

    companion object {
        /**
         * The group id is stored in the arguments so requireGroupId can read it later, including
         * when the controller is created lazily.
         */
        fun newInstance(groupId: String): TabRequestsFragment {
            val instance =
                TabRequestsFragment()
            val args = Bundle()
            args.setGroupId(groupId)
            instance.arguments = args
            return instance
        }
    }

    /**
     * A null count means the state has no count for this group yet, which suppresses the empty
     * placeholder and keeps the loading indicator visible.
     */
    data class Props(
        val totalItemCount: Int? = null
    )

    class EpoxyController(
        owner: LifecycleOwner,
        private val groupId: String
    ): BasePagedEpoxyController<Request>(owner) {

        override fun buildDataSourceFactory(): PagedDataSourceFactory<Request> {
            return DataSources.instance.groupRequests(owner, groupId)
        }

        /**
         * A null item throws. Each request becomes a cell that carries both the requester and the
         * whole request, along with the group id, for GROUP_REQUEST mode.
         */
        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> {
            if (item == null) throw IllegalStateException()
            return UserCell.UserCellConnector(
                owner,
                UserCell.CellData(
                    user = item.requester,
                    mode = UserCell.Mode.GROUP_REQUEST,
                    groupId = groupId,
                    request = item
                )
            )
        }

        /**
         * Assigning new props forces a model rebuild, so the header and footer reflect the new
         * count even if no page has changed.
         */
        var props: Props = Props()
            set(value) {
                field = value
                requestForcedModelBuild()
            }

        override fun addHeaderModels(position: Int) {
            super.addHeaderModels(position)
            // The base header models are added first. With a null count the method returns, so no
            // placeholder appears before the count is known.
            val totalItemCount = props.totalItemCount ?: return
            // Only an exact count of 0 adds the empty placeholder; a count of 3, for example, adds
            // nothing here.
            if (totalItemCount == 0) {
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        titleResId = R.string.group_requests_empty_title,
                        subtitleResId = R.string.group_requests_empty_description,
                        imageResId = R.drawable.group_requests_empty_icon
                    )
                ).addTo(this)
            }
        }

        override fun addFooterModels(position: Int) {
            val totalItemCount = props.totalItemCount
            // For an empty group, count 0 with position 0 fails position < 0, so only the footer
            // spacer is added. Together with the header, the list then shows the placeholder and
            // no spinner.
            if (totalItemCount == null || position < totalItemCount) {
                SpacerModel("LoadSpacer", 8.0f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }
            SpacerModel("FooterSpacer", 16.0f).addTo(this)
            super.addFooterModels(position)
        }
    }

    /**
     * The controller is built on first use, after the arguments holding the group id have been
     * set.
     */
    private val controller by lazy {
        EpoxyController(
            this,
            requireGroupId()
        )
    }

    override fun createEpoxyController() = controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each Props mapped from the store replaces the controller's props and triggers a forced
        // rebuild.
        connect(store, this, { createProps(it) }) { cProps, _ ->
            createEpoxyController().props = cProps
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_epoxy, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The fetch runs on every start, so the request list and count are refreshed whenever the
        // fragment returns to view.
        store.dispatch(GroupsRequests.FetchRequestsToJoin(requireGroupId()))
    }

    private fun requireGroupId(): String {
        return arguments?.getGroupId() ?: throw IllegalStateException()
    }

    /**
     * The count is looked up by group id; a missing entry yields null.
     */
    private fun createProps(state: AppState): Props {
        return Props(
            totalItemCount = state.groups.requestsCount[requireGroupId()]
        )
    }

    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recyclerView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The RecyclerView from fragment_epoxy gets its layout manager once the view has been
        // created.
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            UnpredictiveLinearLayoutManager(
                view.findViewById<RecyclerView>(R.id.recyclerView).context
            )
    }

}
