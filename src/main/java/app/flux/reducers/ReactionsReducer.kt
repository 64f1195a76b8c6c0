/*
 * Maintains the reactions slice: reaction lists per model id, recent emojis, skin index, reactions
 * drafted for a review and an input field character. Offline Enqueue actions edit the stored lists
 * as soon as their params are queued. removeUserReaction and withReactions do the list editing for
 * delete and post. Setting auth clears stored reactions and recent emojis but keeps the skin index
 * and review drafts.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReactionsState
import com.garvira.android.models.Reaction
import org.rekotlin.Action

object ReactionsReducer {
internal fun reduceReactions(action: Action, state: AppState): ReactionsState {
    // UpdateReactions overwrites the lists of the model ids it carries and keeps every other id.
    return when (action) {
        is ReactionsActions.UpdateReactions -> state.reactions.copy(
            objects = state.reactions.objects.toMutableMap().apply { this.putAll(action.reactionsByModelId) }
                .toMap(),
        )
        is OfflineActions.Enqueue -> {
            when (val actionParams = action.actionParams) {
                is QuotesRequests.FetchByRefAddReactionRequest.Params -> {
                    val newReactions = state.reactions.objects[actionParams.localId]?.toMutableList()
                        ?: mutableListOf()
                    // Without an auth id nothing is appended, but the copied list is still written
                    // back, so a missing localId key becomes an empty list.
                    state.auth.id?.let {
                        newReactions.add(Reaction(character = actionParams.character, users = listOf(it)))
                    }

                    state.reactions.copy(
                        objects = state.reactions.objects.plus(actionParams.localId to newReactions),
                    )
                }
                is ReactionsRequests.Params.Post -> {
                    // Posting without an auth id changes nothing. Example: with stored [x by B, y
                    // by A], A posts x. x becomes users [B, A], is taken from its old slot and put
                    // first, giving [x by B and A, y by A]. If A was already listed, that reaction
                    // only moves to the front.
                    val userId = state.auth.id ?: return state.reactions
                    var newReaction = Reaction(character = actionParams.character, users = listOf(userId))
                    val previousReactions = state.reactions.objects[actionParams.modelId]
                    val newReactions = if (previousReactions != null) {
                        val prevUserReaction = previousReactions.firstOrNull { it.character == actionParams.character }
                        val prevReactionIndex = previousReactions.indexOfFirst { it.character == actionParams.character }
                        if (prevUserReaction != null && !prevUserReaction.users.contains(userId)) {
                            val updatedUsers = prevUserReaction.users.toMutableList().apply { add(userId) }
                            newReaction = Reaction(character = actionParams.character, users = updatedUsers.toList())
                        } else if (prevUserReaction != null) {
                            newReaction = prevUserReaction
                        }
                        val otherReactions = previousReactions.toMutableList()
                        // prevReactionIndex is -1 exactly when prevUserReaction is null, so
                        // removal only runs when an existing reaction is replaced.
                        if (prevReactionIndex != -1) {
                            otherReactions.remove(prevUserReaction)
                        }
                        // the posted reaction goes first
                        listOf(newReaction) + otherReactions
                    } else {
                        listOf(newReaction)
                    }
                    withReactions(
                        newReactions = mapOf(actionParams.modelId to newReactions),
                        state = state.reactions,
                        localId = actionParams.localId,
                    )
                }
                is ReactionsRequests.Params.Delete -> removeUserReaction(actionParams, state.reactions, state.auth.id)
                else -> state.reactions
            }
        }
        is AuthActions.SetAuth -> state.reactions.copy(objects = emptyMap(), recentEmojis = emptyList())
        is ReactionsActions.SetEmojiSkinIndex -> state.reactions.copy(emojiSkinIndex = action.emojiSkinIndex)
        is ReactionsActions.AddRecentEmoji -> {
            val recentEmojis = state.reactions.recentEmojis.toMutableList()
            // Every copy is removed before the emoji goes first, so [a, b, c] plus b gives [b, a,
            // c]. The list is then cut to RECENT_EMOJIS_LIMIT.
            while (action.emoji in recentEmojis) {
                recentEmojis.remove(action.emoji)
            }
            recentEmojis.add(0, action.emoji)
            state.reactions.copy(recentEmojis = recentEmojis.take(ReactionsState.RECENT_EMOJIS_LIMIT))
        }
        is ReactionsActions.StartCreateReview -> state.reactions.copy(reviewReactions = action.reactions.orEmpty())
        is ReactionsActions.AddReviewReaction -> {
            // Review drafts use currentUser rather than auth id. distinctBy keeps the first entry,
            // so a character already drafted keeps its existing reaction.
            val userId = state.currentUser?.id ?: return state.reactions
            val currentList = state.reactions.reviewReactions
            val newList = (currentList + Reaction(character = action.character, users = listOf(userId)))
                .distinctBy { it.character }
            state.reactions.copy(reviewReactions = newList)
        }
        is ReactionsActions.RemoveReviewReaction -> {
            val currentList = state.reactions.reviewReactions
            val newList = currentList.filter { it.character != action.character }
            state.reactions.copy(reviewReactions = newList)
        }
        is ReactionsActions.AddEmojiIntoInputFiled -> state.reactions.copy(inputFiledCharacter = action.character)
        else -> state.reactions
    }
}

fun removeUserReaction(
    params: ReactionsRequests.Params.Delete,
    newState: ReactionsState,
    userId: String?,
): ReactionsState {
    // Returns newState unchanged when userId is null or the model has no stored list. A character
    // that is not found still writes the same list back.
    return userId?.let { id ->
        var reactions = newState.objects[params.modelId]?.toMutableList() ?: return newState
        val deletedReaction = reactions.find { it.character == params.character }
        if (deletedReaction != null) {
            // A reaction with one user is dropped entirely. Otherwise only id leaves its users and
            // the reaction keeps its index. A stable sort then moves reactions where isMine(id) is
            // true ahead of the rest.
            if (deletedReaction.users.count() == 1) {
                reactions.remove(deletedReaction)
            } else {
                val newPrevUsers = deletedReaction.users.toMutableList().apply { remove(id) }
                reactions[reactions.indexOf(deletedReaction)] = deletedReaction.copy(users = newPrevUsers.toList())
                // re-sort reactions so the user's reactions come first
                reactions = reactions.sortedBy { !it.isMine(id) }.toMutableList()
            }
        }
        withReactions(newReactions = mapOf(params.modelId to reactions), state = newState)
    } ?: newState
}

private fun withReactions(
    newReactions: Map<String, List<Reaction>>,
    state: ReactionsState,
    localId: String? = null,
): ReactionsState {
    val reactions: MutableMap<String, List<Reaction>> = state.objects.toMutableMap().apply {
        // Removing localId first drops a list stored under a local id once the model id arrives;
        // with no localId the removal does nothing. putAll then overwrites only the given model
        // ids.
        remove(localId)
        putAll(newReactions)
    }
    return state.copy(objects = reactions)
}
}
