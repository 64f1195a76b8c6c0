/*
 * Caches tags per quote id: a successful fetch adds or replaces that quote's list, and SetAuth
 * empties the cache. The two checks are separate ifs, not else-if.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.TagsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.TagsState
import org.rekotlin.Action

object TagsReducer {

    fun reduceTags(action: Action, state: AppState): TagsState {
        var newState = state.tags

        if (action is TagsRequests.Fetch.Success) {
            val newTags = newState.tags + (action.quoteId to action.tags)
            newState = newState.copy(newTags)
        }

        if (action is AuthActions.SetAuth) {
            newState = newState.copy(mapOf())
        }

        return newState
    }
}
