/*
 * Shows a group's members as a paged Epoxy list. In onCreate the fragment links the store to the
 * controller. Each state change is mapped into Props (member count, the group and the current user
 * id), and setting those Props forces the controller to rebuild. The controller reads member ids
 * from a paged data source for the group and turns each id into a user cell. It adds a loading
 * indicator while more members are expected. The group id must already be in the arguments,
 * because the controller, the props mapping and the fetch in onStart all read it and throw without
 * it.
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
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.getGroupId
import com.garvira.android.extensions.setGroupId
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory

class TabMembersFragment: EpoxyFragment() {

    companion object {
        /**
         * The group id goes into the arguments bundle because requireGroupId reads it from there;
         * a fragment built without this call throws when its controller is first created or when
         * it starts.
         */
        fun newInstance(groupId: String): TabMembersFragment {
            val instance = TabMembersFragment()
            val args = Bundle()
            args.setGroupId(groupId)
            instance.arguments = args
            return instance
        }
    }

    /**
     * Every field defaults to null, so until the store supplies state the footer shows the loading
     * indicator and member rows use INFO mode.
     */
    data class Props(
        val totalItemCount: Int? = null,
        val group: Group? = null,
        val currentUserId: String? = null
    )

    class EpoxyController(
        owner: LifecycleOwner,
        private val groupId: String
    ): BasePagedEpoxyController<String>(owner) {

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            return DataSources.instance.groupMembers(owner, groupId)
        }

        /**
         * A null item throws, so this controller expects the data source to deliver only ids, with
         * "" for rows not yet known.
         */
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            if (item == null) throw IllegalStateException()
            return when (item) {
                // An empty id stands for a placeholder row
                "" -> {
                    // Placeholder ids include the position, so several placeholder rows at once
                    // still get distinct ids.
                    UserCell.UserCellConnector(
                        owner,
                        UserCell.CellData()
                    ).id("Placeholder", currentPosition.toLong())
                }
                else -> {
                    // REMOVE is chosen only when can.edit is exactly true; a missing group, a
                    // missing can or false all give INFO.
                    val mode = if (props.group?.can?.edit == true) UserCell.Mode.REMOVE else UserCell.Mode.INFO
                    UserCell.UserCellConnector(
                        owner,
                        UserCell.CellData(
                            userId = item,
                            mode = mode,
                            groupId = groupId,
                            currentUserId = props.currentUserId
                        )
                    )
                }
            }
        }

        /**
         * The setter forces a rebuild even when the paged data is unchanged, so existing rows pick
         * up a new mode or current user id.
         */
        var props: Props = Props()
            set(value) {
                field = value
                requestForcedModelBuild()
            }

        override fun addFooterModels(position: Int) {
            val totalItemCount = props.totalItemCount
            // With totalItemCount 20, position 12 adds the spacer and spinner, while position 20
            // adds only the 16-unit footer spacer; an unknown (null) count always shows the
            // spinner.
            if (totalItemCount == null || position < totalItemCount) {
                SpacerModel("LoadSpacer", 8.0f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }
            SpacerModel("FooterSpacer", 16.0f).addTo(this)
            super.addFooterModels(position)
        }

    }

    /**
     * Lazy creation reads the arguments on first use, and the single instance keeps its props and
     * data source for the fragment's life.
     */
    private val controller by lazy {
        EpoxyController(this, requireGroupId())
    }

    /**
     * The same lazy instance is returned on every call, so the props set in the connect callback
     * land on that one controller.
     */
    override fun createEpoxyController() = controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The mapped Props are handed straight to the controller; the callback's second argument
        // is ignored.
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
        // The fetch is dispatched on every start, so the member count and group are requested
        // again each time the fragment becomes visible.
        store.dispatch(GroupsRequests.FetchMembers(requireGroupId()))
    }

    private fun requireGroupId(): String {
        return arguments?.getGroupId() ?: throw IllegalStateException()
    }

    /**
     * If the group is not yet in the state, each map lookup gives null and the matching Props
     * field stays null.
     */
    private fun createProps(state: AppState): Props {
        return Props(
            totalItemCount = state.groups.membersCount[requireGroupId()],
            group = state.groups.readingGroups[requireGroupId()],
            currentUserId = state.auth.id
        )
    }

    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.recyclerView)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is attached to the RecyclerView from the inflated fragment_epoxy
        // layout once the view exists.
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            UnpredictiveLinearLayoutManager(
                view.findViewById<RecyclerView>(R.id.recyclerView).context
            )
    }

}
