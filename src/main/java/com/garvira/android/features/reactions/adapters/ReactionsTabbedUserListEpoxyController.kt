/*
 * Renders the users who reacted to a reaction target as an Epoxy list driven by app state. Props
 * come from the store through mapStateToProps, and buildModels turns them into either a reaction
 * strip with one tab per reaction and the user cells of the chosen tab, or an empty-state
 * placeholder. The chosen tab is held in selectedReaction, which the tab callback sets and which
 * triggers a new model build. It starts null, so no user rows appear until a tab is picked. The
 * placeholder button dispatches store actions or opens the reactions picker, depending on login
 * and archive state.
 */
package com.garvira.android.features.reactions.adapters

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.ItemListState
import com.garvira.android.components.ReactionStripCellModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.TabCell
import com.garvira.android.components.TabItem
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.openReactionsPicker
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Reaction
import com.garvira.android.models.User
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.markup.getMarkupText as getFormattedText
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R
import app.core.RichTextHelper

class ReactionsTabbedUserListEpoxyController(
    owner: LifecycleOwner,
    val context: Context,
    val target: ReactionTarget,
) : BaseConnectedEpoxyController<ReactionsTabbedUserListEpoxyController.Props>(owner) {

    /**
     * The setter ignores a value equal (by ==) to the current one, so tapping the already selected
     * tab does not rebuild; any other change, including a change back to null, calls
     * requestModelBuild.
     */
    private var selectedReaction: Reaction? = null
        set(value) {
            if (field == value) return
            field = value
            requestModelBuild()
        }

    override fun buildModels() {
        val reactions = props.reactions
        val quoteRef = (target as ReactionTarget.Quote).quoteRef

        // The strip and tabs are built only when at least one reaction exists, whether the quote
        // is known by id or by ref; a null or empty list falls through to the placeholder below.
        if (reactions != null && reactions.size != 0) {
            if (reactions.isEmpty()) {
                val button = EmptyDataSourcePlaceholder.ButtonData(
                    textResId = R.string.no_reactions_yet_button_label
                )
                button.listener = {
                    when {
                        props.currentUser == null -> store.dispatch(AuthActions.RequestLogin(null))
                        props.isArchived -> store.dispatch(FeedbackAction.ShowSnackbar(R.string.unsupported_for_archived_courses))
                        else -> it.openReactionsPicker(target)
                    }
                }
                val placeholder = EmptyDataSourcePlaceholder.Data(
                    titleResId = R.string.no_reactions_yet_title,
                    subtitle = if (props.currentUser?.accountType == AccountType.STUDENT) {
                        context.getFormattedText(R.string.no_reactions_yet_introduction, RichTextHelper(context))
                    } else {
                        context.getFormattedText(R.string.no_reactions_yet_instructor, RichTextHelper(context))
                    },
                    imageResId = Drawables.no_reactions_illustration,
                    button1 = button,
                )
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(placeholder).addTo(this)
            } else {
                SpacerModel("Verticall Spacer 0", 8f).addTo(this)

                ReactionStripCellModel(owner, target).addTo(this)

                SpacerModel("Verticall Spacer 1", 8f).addTo(this)

                // One tab per reaction, in the order of the reactions list, labelled with the
                // reaction's character and carrying the reaction itself as its target.
                val tabState = ItemListState(reactions.map { TabItem(label = it.character, target = it) })
                // Looks the tapped item up in the current reactions by equality; if nothing
                // matches, find returns null and the next build shows no user rows.
                tabState.callback = { item: Reaction? ->
                    selectedReaction = reactions.find { reaction ->
                        reaction == item
                    }
                }
                TabCell(tabState).addTo(this)

                SpacerModel("Verticall Spacer 2", 8f).addTo(this)

                // Adds one connected user cell per user id of the selected reaction, in list
                // order; a null selection or a null users list adds no rows.
                selectedReaction?.users?.forEach {
                    UserCell.UserCellConnector(
                        owner,
                        UserCell.CellData(
                            userId = it
                        )
                    ).addTo(this)
                }
            }
        } else {
            val button = EmptyDataSourcePlaceholder.ButtonData(
                textResId = R.string.no_reactions_yet_button_label
            )
            // The checks run in order: a logged-out user is asked to log in before the archive
            // check, and only a logged-in user on an unarchived course reaches the picker.
            button.listener = {
                when {
                    props.currentUser == null -> store.dispatch(AuthActions.RequestLogin(null))
                    props.isArchived -> store.dispatch(FeedbackAction.ShowSnackbar(R.string.unsupported_for_archived_courses))
                    else -> it.openReactionsPicker(target)
                }
            }
            val placeholder = EmptyDataSourcePlaceholder.Data(
                titleResId = R.string.no_reactions_yet_title,
                subtitle = if (props.currentUser?.accountType == AccountType.STUDENT) {
                    context.getFormattedText(R.string.no_reactions_yet_introduction, RichTextHelper(context))
                } else {
                    context.getFormattedText(R.string.no_reactions_yet_instructor, RichTextHelper(context))
                },
                imageResId = Drawables.no_reactions_illustration,
                button1 = button,
            )
            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(placeholder).addTo(this)
        }
    }

    /**
     * Maps an AppState into Props through createProps, using this controller's target.
     */
    override fun mapStateToProps(state: AppState): Props = Props.createProps(state, target)

    data class Props(
        val reactions: List<Reaction>?,
        val currentUser: User?,
        val isArchived: Boolean
    ) {
        companion object {
            /**
             * Reactions come from the target itself. isArchived looks the course up by the Quote
             * target's reading context, and falls back to false for a non-Quote target, a missing
             * context, an unknown course or a null archived flag.
             */
            fun createProps(state: AppState, reactionTarget: ReactionTarget): Props = Props(
                reactions = reactionTarget.getReactions(state),
                currentUser = state.currentUser,
                isArchived = (state.courses.courses[(reactionTarget as? ReactionTarget.Quote)?.readingContext?.courseId])?.archived
                    ?: false,
            )
        }
    }
}
