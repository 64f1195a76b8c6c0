/*
 * Immutable rekotlin state for reactions: reaction lists keyed by string, an emoji skin index,
 * recent emojis, review reactions and an input character, changed only by making copies.
 */
package com.garvira.android.flux.states

import com.google.gson.annotations.Expose as StateField
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.models.Reaction
import org.rekotlin.StateType

data class ReactionsState(
        val objects: Map<String, List<Reaction>> = mapOf(),

        val emojiSkinIndex: Int? = null,
        @field:StateField
        val recentEmojis: List<EmojiLibrary.ComplexEmoji> = listOf(),

        @field:StateField
        val reviewReactions: List<Reaction> = listOf(),
        @field:StateField
        val inputFiledCharacter: String? = null
) : StateType {
    companion object {
        const val RECENT_EMOJIS_LIMIT = 20
    }
}
