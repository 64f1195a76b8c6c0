/*
 * Shows a user's favourite reaction character on a profile. bind attaches the ReactionView to the
 * lifecycle owner, and unbind detaches it, so each attach is paired with a detach. A stored emoji
 * is shown with its subtitle to any viewer. An owner without one sees a fixed default character
 * and a button that opens the reactions picker for ReactionTarget.UserFavoriteReaction.
 */
package app.profile

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.openReactionsPicker
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.ui.ReactionView
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton

class FavoriteReactionEpoxyModel(
    private val owner: LifecycleOwner,
    private val isCurrentUser: Boolean,
    private val favoriteEmoji: PrivacyContainer<String>?,
) : BaseEpoxyModel(R.layout.model_favorite_reaction) {

    init {
        id("FavoriteReactionEpoxyModel", "$favoriteEmoji")
    }

    override fun bind(view: View) {
        super.bind(view)

        view.findViewById<ReactionView>(R.id.reaction).attachLifecycle(owner)
        view.findViewById<MaterialButton>(R.id.reaction_button).setOnClickListener {
            view.context.openReactionsPicker(ReactionTarget.UserFavoriteReaction())
        }

        // A stored emoji is shown to owners and other users alike, and the picker button is then
        // hidden.
        if (favoriteEmoji != null) {
            view.findViewById<ReactionView>(R.id.reaction).character = favoriteEmoji.value
            view.findViewById<MaterialButton>(R.id.reaction_button).isVisible = false
            view.findViewById<TextView>(R.id.reaction_subtitle).isVisible = true
        } else if (isCurrentUser) {
            // A fixed default character is shown next to the picker button, so the owner sees an
            // example before choosing. Other users without a stored emoji get no change here.
            view.findViewById<ReactionView>(R.id.reaction).character = "\uD83D\uDE00"
            view.findViewById<MaterialButton>(R.id.reaction_button).isVisible = true
            view.findViewById<TextView>(R.id.reaction_subtitle).isVisible = false
        }
    }

    /**
     * Detaches before the base unbind runs, so the ReactionView is released from owner whenever
     * this model's view is unbound.
     */
    override fun unbind(view: View) {
        view.findViewById<ReactionView>(R.id.reaction).detachLifecycle()
        super.unbind(view)
    }
}
