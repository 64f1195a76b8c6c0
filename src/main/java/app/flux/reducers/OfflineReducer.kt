/*
 * Tracks pending offline request params: Enqueue adds them with plus, Dequeue removes them with
 * minus, and other actions return the same state.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.OfflineState
import org.rekotlin.Action

object OfflineReducer {
fun reduceOffline(action: Action, state: AppState): OfflineState {
    val s = state.offline
    return when (action) {
        is OfflineActions.Enqueue -> s.copy(pendingRequests = s.pendingRequests + action.actionParams)
        is OfflineActions.Dequeue -> s.copy(pendingRequests = s.pendingRequests - action.actionParams)
        else -> s
    }
}
}
