/*
 * Shows the reactions on one reaction target as a row of tappable chips, plus an optional add
 * button, laid out by a ConstraintLayout Flow helper. bind() connects to the store with a mapper
 * that builds Props from AppState for the target, and each emission calls render(). render()
 * throws away every chip and rebuilds the row from the current Props. Taps dispatch add or remove
 * actions, or ask the user to log in. Long presses open the list of users who reacted. unbind()
 * ends the subscription and clears the row, and bind() always calls it first.
 */
package com.garvira.android.components

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openReactionsPicker
import com.garvira.android.extensions.putReactionTarget
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.features.reactions.activities.ReactionsUsersListActivity
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Reaction
import com.garvira.android.ui.ReactionView
import app.core.AppComponent
import com.garvira.android.R

class ReactionStrip constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs), AppComponent {

    /**
     * Per-emission snapshot taken from AppState; isArchived blocks toggling and the picker while
     * reactions still render.
     */
    private data class Props(
        val reactions: List<Reaction>?,
        val currentUserId: String?,
        val isArchived: Boolean
    ) {
        companion object {
            fun createProps(state: AppState, target: ReactionTarget): Props {
                // Only Activity (through the feed item's acl) and Quote (through its reading
                // context) can yield a course id; every other target kind gives null.
                val courseId = when (target) {
                    is ReactionTarget.Author, is ReactionTarget.Book, is ReactionTarget.BookReview -> null
                    is ReactionTarget.Activity -> state.feeds.feedItems[target.activityId]?.acl?.courseId
                    is ReactionTarget.ReactionList -> null
                    is ReactionTarget.Quote -> target.readingContext?.courseId
                    is ReactionTarget.UserFavoriteReaction, is ReactionTarget.InputFieldReaction -> null
                }
                // A null course id, or a course missing from the map, counts as not archived.
                val isArchived = state.courses.courses[courseId]?.archived ?: false
                return Props(
                    reactions = target.getReactions(state),
                    currentUserId = state.auth.id,
                    isArchived = isArchived
                )
            }
        }
    }

    /**
     * Settings fixed for one bind() call; they are captured by the render callback until the next
     * bind.
     */
    data class Data(
        val target: ReactionTarget,
        val showCounts: Boolean = true,
        val enableClickAndLongClick: Boolean = true
    )

    /**
     * Item views from the last render, kept so their ReactionView lifecycles can be detached
     * before they are removed.
     */
    private val reactionViews = mutableListOf<View>()

    private var subscription: StoreConnection? = null

    private var viewCache: MutableMap<Int, View?> = mutableMapOf()

    init {
        // Inflates the layout into this frame; this has to happen before any findCachedView call,
        // or the lookups return null.
        View.inflate(context, R.layout.reaction_strip, this)

        attrs?.let {
            val array =
                context.theme.obtainStyledAttributes(it, R.styleable.ReactionStrip, 0, 0)
            try {
                val flow = findCachedView(R.id.reaction_strip_flow) as Flow
                // Without the styled attribute the bias is 0f, which packs chips toward the start.
                flow.setHorizontalBias(array.getFloat(R.styleable.ReactionStrip_horizontal_bias, 0f))
            } finally {
                array.recycle()
            }
        }
    }

    /**
     * Detaches chip lifecycles, empties the Flow's references, then removes every container child
     * except the Flow, including the add button.
     */
    private fun clearReactionViews() {
        reactionViews.forEach { view ->
            (view.findViewById(R.id.reactionView) as ReactionView).detachLifecycle()
        }

        (findCachedView(R.id.reaction_strip_flow) as Flow).referencedIds = intArrayOf()
        // Remove every child except the flow helper.
        var i = 0
        // i advances only past the Flow, because removeViewAt shifts the next child down into slot
        // i. With [flow, A, B]: skip flow (i=1), remove A, then B moves to index 1 and is removed,
        // leaving [flow].
        while (i < (findCachedView(R.id.container) as ConstraintLayout).childCount) {
            if ((findCachedView(R.id.container) as ConstraintLayout).getChildAt(i).id == R.id.reaction_strip_flow) {
                i++
            } else {
                (findCachedView(R.id.container) as ConstraintLayout).removeViewAt(i)
            }
        }
    }

    /**
     * No user: asks for login and changes nothing. Otherwise it removes the user's own reaction or
     * adds this character, and logs analytics before dispatching.
     */
    private fun toggleReaction(reaction: Reaction, data: Data, userId: String?) {
        if (userId == null) {
            store.dispatch(AuthActions.RequestLogin(null))
            return
        }

        // Both libraries are checked only for the analytics label. The readmoji English title wins
        // over the emoji English name, and if neither is found the label is the character followed
        // by a trailing space.
        val readmojiSpec = ReadmojiLibrary.findByChar(reaction.character)
        val emojiSpec: EmojiLibrary.Emoji? = EmojiLibrary.findEmojiByChar(reaction.character)

        val action = if (reaction.isMine(userId)) {
            eventReporter.logEvent(
                "Remove Reaction",
                mapOf(
                    "target" to data.target.analyticsName,
                    "type" to if (readmojiSpec != null) "Readmoji" else "Emoji",
                    "unicode" to "${reaction.character} ${readmojiSpec?.titles?.get("en") ?: emojiSpec?.meta?.get(
                        "en"
                    )?.name ?: ""}"
                )
            )
            data.target.buildRemoveReactionAction(reaction.character)
        } else {
            eventReporter.logEvent(
                "Add Reaction",
                mapOf(
                    "source" to "Strip",
                    "target" to data.target.analyticsName,
                    "type" to if (readmojiSpec != null) "Readmoji" else "Emoji",
                    "unicode" to "${reaction.character} ${readmojiSpec?.titles?.get("en") ?: emojiSpec?.meta?.get(
                        "en"
                    )?.name ?: ""}"
                )
            )
            // The add builder gets the current store state; either builder may return null, and
            // then nothing is dispatched.
            data.target.buildAddReactionAction(reaction.character, store.state)
        }

        if (action != null) {
            store.dispatch(action)
        }
    }

    private fun openReactionUsers(data: Data) {
        val intent = Intent(context, ReactionsUsersListActivity::class.java)
        intent.putReactionTarget(data.target)
        context.startActivity(intent)
    }

    /**
     * getOrPut treats a stored null as absent, so a failed lookup is tried again on the next call
     * and is not cached.
     */
    fun findCachedView(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id)
        }
    }

    /**
     * Rebuilds the whole row on every Props emission instead of diffing. Chip views are not reused
     * between renders.
     */
    private fun render(data: Data, props: Props) {
        clearReactionViews()
        val ids = mutableListOf<Int>()
        reactionViews.clear()

        for (reaction in props.reactions ?: listOf()) {
            // Inflated with this as parent only for layout params, not attached; it is added to
            // the container below.
            val view = LayoutInflater.from(context).inflate(R.layout.item_reaction2, this, false)
            lifecycleOwner?.let {
                (view.findViewById<ReactionView>(R.id.reactionView)).attachLifecycle(it)
            }

            reactionViews.add(view)

            (view.findViewById(R.id.reactionView) as ReactionView).character = reaction.character
            (view.findViewById(R.id.reactionView) as ReactionView).visibility = View.VISIBLE
            // The count is the number of users on the reaction, e.g. three users show "3".
            if (data.showCounts) {
                (view.findViewById(R.id.countLabel) as TextView).text = "${reaction.users.size}"
                (view.findViewById(R.id.countLabel) as TextView).visibility = View.VISIBLE
            } else {
                (view.findViewById(R.id.countLabel) as TextView).visibility = View.GONE
            }
            // Activated state marks chips the current user has already reacted with.
            view.isActivated = reaction.isMine(props.currentUserId)
            if (data.enableClickAndLongClick) {
                view.setOnClickListener {
                    // props is the snapshot from this render. A later state change re-renders and
                    // installs new listeners with fresh values.
                    if (!props.isArchived) {
                        toggleReaction(reaction, data, props.currentUserId)
                    } else {
                        // Archived targets still show reactions, but a tap only shows a snackbar.
                        store.dispatch(FeedbackAction.ShowSnackbar(R.string.archived_feed_pending_message))
                    }
                }
                view.setOnLongClickListener {
                    openReactionUsers(data)
                    true
                }
            } else {
                view.setOnLongClickListener(null)
                view.setOnClickListener(null)
            }
            // Each view needs a fresh id so the Flow can reference it in referencedIds.
            view.id = View.generateViewId()

            view.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT)

            ids.add(view.id)
            (findCachedView(R.id.container) as ConstraintLayout).addView(view)
        }

        // The add button is only shown when the target is not a ReactionList.
        if (data.target !is ReactionTarget.ReactionList) {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.item_reaction_add2, this, false)

            view.findViewById<ImageButton>(R.id.addButton).setOnClickListener {
                // Here login is checked before archiving, while chip taps check archiving first,
                // so a logged-out tap on an archived target is sent to login.
                if (props.currentUserId != null) {
                    if (!props.isArchived) {
                        openReactionsPicker(context, data.target)
                    } else {
                        store.dispatch(FeedbackAction.ShowSnackbar(R.string.archived_feed_pending_message))
                    }
                } else {
                    store.dispatch(AuthActions.RequestLogin(null))
                }
            }
            view.id = View.generateViewId()
            ids.add(view.id)
            (findCachedView(R.id.container) as ConstraintLayout).addView(view)
        }

        // Update flow's view ids.
        (findCachedView(R.id.reaction_strip_flow) as Flow).referencedIds = ids.toIntArray()
    }

    // Not cleared on detach; only unbind() resets it.
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * Calls unbind() first, so repeated binds on a recycled view never leave two subscriptions or
     * stale chips. The fetch is dispatched after connecting, so its result reaches render().
     */
    fun bind(owner: LifecycleOwner, data: Data) {
        unbind()
        this.lifecycleOwner = owner
        subscription = store.connect(
            owner,
            { state -> Props.createProps(state, data.target) },
            { props, _ -> render(data, props) }
        )

        data.target.buildFetchAction()?.let { action ->
            store.dispatch(action)
        }
    }

    /**
     * Can be called when nothing is bound: terminate is skipped on null and clearing an empty row
     * does nothing.
     */
    fun unbind() {
        subscription?.terminate()
        subscription = null
        lifecycleOwner = null
        clearReactionViews()
    }
}
