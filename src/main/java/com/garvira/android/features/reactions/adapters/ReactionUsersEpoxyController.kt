/*
 * Builds the rows of the reaction users list from Props. Null reactions mean loading. An empty
 * list shows a placeholder whose button asks for login or opens the reactions picker. Otherwise
 * each reaction gets one crossline row. Assigning props triggers a rebuild, so callers replace the
 * whole Props object.
 */
package com.garvira.android.features.reactions.adapters

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder.ButtonData
import com.garvira.android.components.EmptyDataSourcePlaceholder.EmptyPlaceholderModel
import com.garvira.android.components.EmptyDataSourcePlaceholder.Data as PlaceholderData
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.openReactionsPicker
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reactions.viewHolders.ReactionCrosslineEpoxyModel
import com.garvira.android.features.reactions.viewHolders.ReactionCrosslineEpoxyModel.Data as ReactionCrosslineData
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.models.AccountType
import com.garvira.android.models.Reaction
import com.garvira.android.models.User
import com.garvira.android.ui.base.BaseEpoxyController
import app.core.RichTextHelper
import app.core.AppComponent
import app.markup.getMarkupText as getFormattedText

class ReactionUsersEpoxyController(
    val owner: LifecycleOwner,
    val context: Context?,
    val target: ReactionTarget? = null
) : BaseEpoxyController(), AppComponent {

    /**
     * Reactions left null mean loading, while an empty list means there are no reactions, so the
     * two must stay distinct.
     */
    data class Props(val reactions: List<Reaction>? = null, val currentUser: User? = null)

    var props: Props = Props()
        set(value) {
            /**
             * Storing the value before the rebuild request lets buildModels read the new props.
             */
            field = value
            requestModelBuild()
        }

    override fun buildModels() {
        // The size is null only when reactions is null; for example, two reactions take the else
        // branch and add two rows.
        when (props.reactions?.size) {
            null -> {
                // These constant keys identify the loading models across rebuilds.
                SpacerModel(key = "LoadSpacer", heightDp = 8f).addTo(this)
                LoadingCell(key = "LoadIndicator").addTo(this)
                SpacerModel(key = "FooterSpacer", heightDp = 16f).addTo(this)
            }
            0 -> {
                EmptyPlaceholderModel(
                    PlaceholderData(
                        titleResId = R.string.reactions_users_empty_title,
                        imageResId = R.drawable.reactions_users_empty_image,
                        subtitle = when(props.currentUser?.accountType) {
                            // Student accounts get their own subtitle; with a null context the
                            // subtitle is null.
                            AccountType.STUDENT -> context?.getFormattedText(R.string.reactions_users_empty_subtitle_student, RichTextHelper(context))
                            else -> context?.getFormattedText(R.string.reactions_users_empty_subtitle, RichTextHelper(context))
                        },
                        button1 = ButtonData(
                            textResId = R.string.reactions_users_empty_button
                        ).apply {
                            // The listener reads props and target when it is clicked, not when the
                            // model is built.
                            listener = { context ->
                                when(props.currentUser) {
                                    // With no current user the button requests login; with a user
                                    // but a null target it does nothing.
                                    null -> store.dispatch(AuthActions.RequestLogin(null))
                                    else -> target?.let { context.openReactionsPicker(it) }
                                }
                            }
                        }
                    )
                ).addTo(this)
            }
            else -> props.reactions?.forEach {
                // The owner is passed through unchanged, and the model gets the reaction's
                // character and its list of user ids.
                ReactionCrosslineEpoxyModel(
                    owner,
                    ReactionCrosslineData(
                        reaction = it.character,
                        userIds = it.users
                    )
                ).addTo(this)
            }
        }
    }
}
