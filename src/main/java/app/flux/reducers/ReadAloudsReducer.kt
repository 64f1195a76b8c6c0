/*
 * Builds the next ReadAloudsState from the AppState whenever a read-aloud request succeeds.
 * Records live in maps keyed by id, and paged lists of ids live in separate index maps. Fetches
 * add records to byId or repliesById and merge a page of ids into forForm or repliesForReadAloud
 * at its offset. Deletes drop the id from both the record map and the index lists. Each branch
 * returns a copy, and unhandled actions return the current slice.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReadAloudsState
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.minus
import org.rekotlin.Action

object ReadAloudsReducer {
    fun reduce(action: Action, state: AppState): ReadAloudsState {
        return when (action) {
            // Batch get ReadAlouds by Ids
            is ReadAloudsRequests.BatchFetchByIds.Success -> {

                // On a duplicate key the right-hand map wins. So if "a" is already stored and the
                // batch returns "a" again, the fetched object replaces it; within the batch,
                // associateBy keeps the last item per id.
                val byId = state.readAlouds.byId + action.readAlouds.associateBy { it.readAloudId }

                state.readAlouds.copy(byId = byId)
            }

            // Fetch ReadAlouds for a Form
            is ReadAloudsRequests.FetchForForm.Success -> {
                // The key combines form, reading context and sort key, so the same form sorted two
                // ways keeps two separate id lists.
                val key = ReadAloudsState.FormKey(
                    formId = action.formId,
                    readingContext = action.readingContext,
                    sortKey = action.sortKey
                )

                // The stored entry is null before the first page for this key; merge is called on
                // it anyway, with the page offset and the server's total.
                val forForm =
                    state.readAlouds.forForm + (key to state.readAlouds.forForm[key].merge(
                        new = action.readAloudIds,
                        offset = action.offset,
                        placeholder = "",
                        totalCount = action.totalCount
                    ))

                state.readAlouds.copy(forForm = forForm)
            }


            // Fetch replies for a ReadAloud
            is ReadAloudsRequests.FetchRepliesForReadAloud.Success -> {
                // This is null when no replies have been fetched for this read-aloud yet.
                val data =
                    state.readAlouds.repliesForReadAloud[action.readAloudId]

                // Despite its name, forForm here holds the updated repliesForReadAloud map.
                val forForm =
                    state.readAlouds.repliesForReadAloud + (action.readAloudId to data.merge(
                        new = action.readAloudReplies.map { it.readAloudReplyId },
                        offset = action.offset,
                        placeholder = "",
                        totalCount = action.totalCount
                    ))

                // Reply records and the per-read-aloud id list are updated in one copy, so the
                // list's ids can be looked up in repliesById.
                state.readAlouds.copy(
                    repliesById =
                        state.readAlouds.repliesById +
                                action.readAloudReplies.associateBy { it.readAloudReplyId },
                    repliesForReadAloud = forForm
                )
            }

            is ReadAloudsRequests.Delete.Success -> {
                // minus is applied to every form's list, because one read-aloud may appear under
                // several keys.
                val forForm = state.readAlouds.forForm.mapValues {
                    it.value.minus(action.readAloudId)
                }

                state.readAlouds.copy(
                    byId = state.readAlouds.byId.minus(action.readAloudId),
                    forForm = forForm
                )
            }

            is ReadAloudsRequests.FetchReply.Success -> {
                state.readAlouds.copy(
                    repliesById = state.readAlouds.repliesById + (action.readAloudReply.readAloudReplyId to action.readAloudReply)
                )
            }

            is ReadAloudsRequests.DeleteReply.Success -> {
                // This local shadows the AppState parameter, so the following lines work on the
                // ReadAloudsState.
                val state = state.readAlouds.copy(
                    repliesById = state.readAlouds.repliesById.minus(action.readAloudReplyId)
                )

                // The return inside let exits reduce with the reply's id also removed from its
                // read-aloud's list. If no list exists, execution falls through to return the copy
                // with only repliesById changed.
                state.repliesForReadAloud[action.readAloudId]?.let { fromReply ->
                    return state.copy(
                        repliesForReadAloud = state.repliesForReadAloud + (action.readAloudId to fromReply.minus(
                            action.readAloudReplyId
                        ))
                    )
                }

                state
            }

            is AuthActions.Logout -> {
                // Logout discards all cached read-aloud data.
                ReadAloudsState()
            }

            else -> state.readAlouds
        }
    }
}
