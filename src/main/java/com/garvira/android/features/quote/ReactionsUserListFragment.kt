/*
 * Shows the users who reacted to one reaction target, connected to the app store. mapStateToProps
 * turns AppState into Props for the target held in the arguments. render fetches users whenever
 * the distinct list of reacting user ids changes. The list controller is created in onViewCreated,
 * then restored and attached to the RecyclerView in onViewStateRestored, which the fragment
 * lifecycle runs afterwards. Its state is written out in onSaveInstanceState.
 */
package com.garvira.android.features.quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.getReactionTarget
import com.garvira.android.extensions.setReactionTarget
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.adapters.ReactionsTabbedUserListEpoxyController
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Reaction
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreFragment

class ReactionsUserListFragment : StoreFragment<ReactionsUserListFragment.Props> {

    /**
     * Null until onViewCreated runs, so the safe calls skip saving, restoring and adapter
     * attachment while no controller exists.
     */
    private var controller: ReactionsTabbedUserListEpoxyController? = null

    /**
     * Throws when the arguments or the stored target are missing; newInstance accepts a null
     * target, which would then fail on first access here.
     */
    private val reactionTarget: ReactionTarget
      get() = arguments?.getReactionTarget ()?: throw IllegalStateException()

    override fun mapStateToProps(state: AppState): Props {
        return Props.create(state, reactionTarget)
    }

    override fun render(props: Props, previousProps: Props?) {
        // Data-class list equality decides whether to fetch. The first render compares against
        // null and always dispatches, including for an empty list. [a, b] followed by [a, b] sends
        // nothing, while a change to [a, b, c] refetches all three. Null userIds never dispatch.
        props.userIds?.let {
            if (it != previousProps?.userIds) {
                store.dispatch(UserRequests.BatchFetch(it))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The controller writes its own state into the same bundle the fragment saves.
        controller?.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new controller is made each time a view is created, so it never outlives its view.
        controller = ReactionsTabbedUserListEpoxyController(
            owner = this,
            context = view.context,
            target = reactionTarget)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        controller?.onRestoreInstanceState(savedInstanceState)
        // Restoring before attaching the adapter lets the controller apply saved state before the
        // list binds to it.
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.adapter = controller?.adapter
    }

    constructor()

    /**
     * Compared structurally, so render sees a change only when reactions, user ids or the current
     * user actually differ.
     */
    data class Props(
        val reactions: List<Reaction>?,
        val userIds: List<String>?,
        val currentUser: User?) {

        companion object {
            internal fun create(state: AppState, reactionTarget: ReactionTarget): ReactionsUserListFragment.Props {
                val reactions = reactionTarget.getReactions(state)
                // Concatenates each reaction's users in order, then distinct keeps first
                // occurrences. For example, [u1, u2] and [u2, u3] give [u1, u2, u3]. A null
                // reactions list gives null ids.
                val userIds = reactions
                    ?.fold(mutableListOf<String>()) { list, model ->
                      list.addAll(model.users)
                      list }
                    ?.distinct()
                return Props(
                    reactions = reactions,
                    userIds = userIds,
                    currentUser = state.currentUser)
            }
        }
    }

    companion object {

        fun newInstance(reactionTarget: ReactionTarget?): ReactionsUserListFragment {
            val fragment = ReactionsUserListFragment()
            val arguments = Bundle()
            arguments.setReactionTarget (reactionTarget)
            fragment.arguments = arguments
            return fragment
        }
    }
}
