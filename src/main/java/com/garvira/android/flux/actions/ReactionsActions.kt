/*
 * Groups ReKotlin action payloads for reactions and emoji, such as per-model reactions, skin
 * index, recent emoji and review reactions; as data classes, two actions with equal fields are
 * equal.
 */
package com.garvira.android.flux.actions

import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.models.Reaction
import org.rekotlin.Action

class ReactionsActions {
    data class UpdateReactions(
        val reactionsByModelId: Map<String, List<Reaction>>,
    ) : Action

    data class SetEmojiSkinIndex(
        val emojiSkinIndex: Int?,
    ) : Action

    data class AddRecentEmoji(
        val emoji: EmojiLibrary.ComplexEmoji,
    ) : Action

    /**
     * The reaction list is nullable, so a review can start without any reactions.
     */
    data class StartCreateReview(
        val reactions: List<Reaction>?,
    ) : Action

    data class AddReviewReaction(val character: String) : Action
    data class RemoveReviewReaction(val character: String) : Action

    data class AddEmojiIntoInputFiled(val character: String?) : Action
}
