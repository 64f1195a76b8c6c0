/*
 * Shows a user's reading groups and, when that user is the signed-in one, their pending group
 * invitations, in a RecyclerView built by an Epoxy controller. In onCreate the fragment connects
 * to the store, so each state change is mapped to Props and assigned to the controller, whose
 * setter triggers a model rebuild. onStart dispatches fetches for both lists. buildModels then
 * picks a loading layout, an empty placeholder or the group sections. Creating a group goes
 * through a text input dialog that dispatches a create request.
 */
package com.garvira.android.features.user.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.GroupCells
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.models.Request
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import app.core.AppComponent

class TabGroupsFragment : EpoxyFragment() {
    /**
     * Created once per fragment instance, not per view, so the same controller and its last Props
     * are reused when the view is destroyed and inflated again.
     */
    private val controller =
        EpoxyController(this)

    override fun createEpoxyController(): EpoxyController = controller

    override fun getRecyclerView(): RecyclerView? =
        view?.findViewById(R.id.recycler_view)

    /**
     * Re-reads the arguments bundle on each access and throws if no user id was stored, which only
     * newInstance does.
     */
    private val userId: String
        get() = arguments?.getUserId() ?: throw IllegalStateException()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Set on every onViewCreated because each inflation yields a new RecyclerView without a
        // layout manager.
        getRecyclerView()?.layoutManager = UnpredictiveLinearLayoutManager(
            view.context
        )
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, not only the first, so returning to the screen refetches both
        // lists. Invitations are fetched even for other users, although buildModels only shows
        // them for the current user.
        store.dispatch(UserRequests.FetchReadingGroups(userId))
        store.dispatch(UserRequests.FetchReadingGroupsInvitations(userId))
    }

    override fun onDestroyView() {
        // Clears the adapter while the view still exists, because the controller outlives the view
        // and is attached again to the next one.
        getRecyclerView()?.adapter = null

        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Connected in onCreate with the fragment as owner. render ignores its second argument and
        // only hands the new Props to the controller.
        store.connect(
            owner = this,
            mapStateToProps = { state ->
                buildProps(state)
            },
            render = { props, _ ->
                controller.props = props
            }
        )
    }

    /**
     * groups and username stay null until the user record is in state, and invitations stay null
     * until fetched for this id. For example, with auth id "u1" and userId "u1", isCurrentUser is
     * true.
     */
    private fun buildProps(state: AppState): Props {
        val user = state.users.objects[userId]
        return Props(
            groups = user?.readingGroups,
            invitations = state.users.readingGroupsInvitations[userId],
            isCurrentUser = userId == state.auth.id,
            username = user?.username
        )
    }

    data class Props(
        val groups: List<Group>? = null,
        val invitations: List<Request>? = null,
        val isCurrentUser: Boolean = false,
        /**
         * Used to personalize empty page.
         */
        val username: String? = null
    )

    class EpoxyController(
        val owner: LifecycleOwner
    ) : BaseEpoxyController(), AppComponent {
        /**
         * Every assignment requests a rebuild, even when the new Props equal the old ones.
         */
        var props: Props = Props()
            set(value) {
                field = value
                requestModelBuild()
            }

        /**
         * Does nothing when the context does not resolve to an AppCompatActivity with a fragment
         * manager. Blank or whitespace-only input, such as "  ", dispatches nothing.
         */
        private fun showCreateGroupDialog(context: Context) {
            val activity = context.findAppCompatActivity()
            val fragmentManager = activity?.supportFragmentManager
            if (fragmentManager != null) {
                TextInputDialog.TextInputDialogBuilder()
                    .apply { titleTextResId = R.string.app_group_name
                    hintTextResId = R.string.app_search_enter_search_term
                    buttonTextResId = R.string.app_create }
                    .build()
                    .apply {
                        onSubmit = { result ->
                            if (result.isNotBlank()) {
                                store.dispatch(GroupsRequests.CreateGroup(result))
                            }
                        }
                    }
                    .show(fragmentManager, null)
            }
        }

        override fun buildModels() {
            // Added first in every branch under a fixed key, so the list always has at least this
            // one model.
            SpacerModel(
                key = "__PositionAnchor__",
                heightDp = 1f
            ).addTo(this)

            // Loading is shown only while both lists are null. The current user gets the
            // placeholder only when both lists are empty, while another user's page needs only
            // groups empty. If one list is empty and the other still null, for example groups = []
            // and invitations = null for the current user, the last branch runs and adds nothing
            // beyond the anchor.
            if (props.groups == null && props.invitations == null) {
                SpacerModel(
                    key = "LoadSpacer",
                    heightDp = 8f
                ).addTo(this)

                LoadingCell("LoadIndicator")
                    .addTo(this)

                SpacerModel(
                    key = "FooterSpacer",
                    heightDp = 16f
                ).addTo(this)
            } else if ((props.isCurrentUser && props.groups?.isEmpty() == true && props.invitations?.isEmpty() == true) ||
                (!props.isCurrentUser && props.groups?.isEmpty() == true)
            ) {
                // Empty state placeholder.
                if (props.isCurrentUser) {
                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                        EmptyDataSourcePlaceholder.Data(
                            titleResId = R.string.app_no_groups_prompt,
                            subtitleResId = R.string.app_no_groups_subtitle,
                            imageResId = R.drawable.ic_image_groups,
                            button1 = EmptyDataSourcePlaceholder.ButtonData(
                                textResId = R.string.app_create_group_button
                            ).apply {
                                listener = { context ->
                                    showCreateGroupDialog(
                                        context
                                    )
                                }
                            }
                        )
                    ).addTo(this)
                } else {
                    // props.username is null until the user record is loaded, and it is formatted
                    // into the message as is.
                    val message = appContext.getString(R.string.app_no_user_groups_prompt, props.username)
                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                        EmptyDataSourcePlaceholder.Data(
                            titleResId = R.string.app_empty_placeholder_title,
                            subtitle = message,
                            imageResId = R.drawable.ic_image_groups
                        )
                    ).addTo(this)
                }
            } else {
                // Invitation section.
                if (props.isCurrentUser) {
                    // takeIf turns an empty list into null, so the header is never added without
                    // at least one invitation.
                    val invitations = props.invitations?.takeIf { it.isNotEmpty() }
                    if (invitations != null) {
                        SectionMedium.SectionMediumModel(
                            data = SectionMedium.Data(
                                titleResId = R.string.app_invitations
                            )
                        ).addTo(this)

                        // Invitations without a readingGroupId are skipped silently. The header is
                        // still shown even if every invitation is skipped.
                        invitations.forEach { invitation ->
                            invitation.readingGroupId?.let { groupId ->
                                GroupCells.GroupCell(
                                    owner,
                                    GroupCells.Data(
                                        groupId = groupId,
                                        invitationToken = invitation.token
                                    )
                                ).addTo(this)
                            }
                        }
                    }
                }

                // Groups section.
                val groups = props.groups?.takeIf { it.isNotEmpty() }
                if (groups != null) {
                    // Only the current user's header carries the create action. Both headers
                    // appear only when at least one group exists.
                    if (props.isCurrentUser) {
                        SectionMedium.SectionMediumModel(
                            data = SectionMedium.Data(
                                titleResId = R.string.app_groups,
                                moreButtonTitleResId = R.string.app_create
                            ).apply {
                                action = { context -> showCreateGroupDialog(context) }
                            }
                        ).addTo(this)
                    } else {
                        SectionMedium.SectionMediumModel(
                            data = SectionMedium.Data(
                                titleResId = R.string.app_groups,
                            )
                        ).addTo(this)
                    }

                    // Each group row is built from the full Group object and shows its member
                    // count, while invitation rows above pass only the group id and token.
                    groups.forEach { group ->
                        GroupCells.GroupCell(
                            owner,
                            GroupCells.Data(
                                group = group,
                                showMembersCount = true
                            )
                        ).addTo(this)
                    }
                }
            }
        }
    }

    companion object Factory {
        /**
         * The user id is stored in the arguments bundle rather than a field, so the userId getter
         * can read it back after the fragment is recreated.
         */
        fun newInstance(userId: String): TabGroupsFragment {
            return TabGroupsFragment().also { fragment ->
                fragment.arguments = Bundle().also { bundle ->
                    bundle.setUserId(userId)
                }
            }
        }
    }
}
