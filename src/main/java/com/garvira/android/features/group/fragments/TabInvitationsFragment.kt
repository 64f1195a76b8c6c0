/*
 * Shows a group's invitations as a paged Epoxy list. A store subscription feeds the invitation
 * count into the controller's props, and onStart dispatches a fetch. The controller pulls pages
 * from DataSources and renders each Request as a UserCell in invitation mode. While more items may
 * remain it adds a loading footer, and when the count is zero it shows an empty placeholder with
 * an invite button.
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
import com.garvira.android.features.group.activities.AddMembersActivity
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.models.Request
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory
import kotlinx.android.synthetic.main.fragment_tab_invitations.view.*

class TabInvitationsFragment : EpoxyFragment() {
    // Throws IllegalStateException when the arguments lack a group id, which newInstance sets.
    private val groupId: String
        get() = arguments?.getGroupId() ?: throw IllegalStateException()

    // Lazy creation keeps one controller for the fragment. createEpoxyController returns that same
    // instance, so the props pushed from the store reach the controller that is actually
    // rendering.
    private val controller: EpoxyController by lazy { EpoxyController(this, groupId) }

    override fun createEpoxyController(): EpoxyController = controller

    data class Props(
        val totalItemCount: Int? = null,
        val group: Group? = null,
        val currentUserId: String? = null
    )

    // Only totalItemCount is filled in, and group and currentUserId keep their null defaults. The
    // count stays null until the store has an entry for this groupId.
    private fun buildProps(state: AppState): Props = Props(
        totalItemCount = state.groups.invitationCount[groupId]
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Every props value that connect delivers is written into the controller, and the second
         * callback argument is ignored.
         */
        store.connect(this, { buildProps(it) }) { props, _ ->
            createEpoxyController().props = props
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_tab_invitations, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.recyclerView.context)
    }

    override fun onStart() {
        super.onStart()
        // Fetching in onStart refreshes the invitations each time the fragment is started, not
        // only on first creation.
        store.dispatch(GroupsRequests.FetchInvitations(groupId))
    }

    override fun getRecyclerView(): RecyclerView? =
        view?.recyclerView

    class EpoxyController(
        owner: LifecycleOwner,
        private val groupId: String
    ) : BasePagedEpoxyController<Request>(owner) {
        /**
         * The setter forces a model rebuild, so the header and footer follow a new count even when
         * the paged items have not changed.
         */
        var props: Props = Props()
            set(value) {
                field = value
                requestForcedModelBuild()
            }

        /**
         * For example, with count 25 and position 20, the load spacer and indicator are added, but
         * at position 25 only the footer spacer is added. A null count always shows the indicator.
         */
        override fun addFooterModels(position: Int) {
            val count = props.totalItemCount
            // if we know total count we only wan't to show when we can ba able to load more
            if (count == null || position < count) {
                SpacerModel(key = "LoadSpacer", heightDp = 8f).addTo(this)
                LoadingCell(key = "LoadIndicator").addTo(this)
            }
            SpacerModel(key = "FooterSpacer", heightDp = 16f).addTo(this)
            super.addFooterModels(position)
        }

        override fun addHeaderModels(position: Int) {
            super.addHeaderModels(position)
            // don't bother building the placeholder until we know the total count
            val totalCount = props.totalItemCount ?: return
            if (totalCount == 0) {
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    EmptyDataSourcePlaceholder.Data(
                        titleResId = R.string.empty_title,
                        subtitleResId = R.string.empty_subtitle,
                        imageResId = R.drawable.ic_account_group_gray_48dp,
                        button1 = EmptyDataSourcePlaceholder.ButtonData(
                            textResId = R.string.invite_members
                        ).apply {
                            // The button opens AddMembersActivity for this group, using the
                            // context that is handed to the listener.
                            listener = { context ->
                                AddMembersActivity.start(context, groupId)
                            }
                        }
                    )
                ).addTo(this)
            }
        }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<Request> {
            return DataSources.instance.groupJoinRequests(owner, groupId)
        }

        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> {
            // Null items are rejected, so this controller cannot render placeholder entries for
            // unloaded pages.
            if (item == null) throw IllegalStateException()
            // The cell shows the invitee and also receives the whole Request and the group id.
            return UserCell.UserCellConnector(
                owner, UserCell.CellData(
                    user = item.invitee,
                    groupId = groupId,
                    mode = UserCell.Mode.READING_GROUP_INVITATION,
                    request = item
                )
            )
        }
    }

    companion object {
        /**
         * Stores the group id in the arguments that the groupId getter requires.
         */
        fun newInstance(
            groupId: String
        ): TabInvitationsFragment = TabInvitationsFragment().apply {
            arguments = Bundle().also {
                it.setGroupId(groupId)
            }
        }
    }
}
