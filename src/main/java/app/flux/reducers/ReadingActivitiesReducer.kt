/*
 * Keeps fetched reading activities in a map keyed by their request parameters, so each parameter
 * set has its own result and a new success for the same parameters replaces the earlier one; other
 * actions leave the slice as it is.
 */
package app.flux.reducers

import com.garvira.android.flux.requests.ReadingActivityRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReadingActivitiesState
import org.rekotlin.Action

object ReadingActivitiesReducer {
    fun reduce(action: Action, state: AppState): ReadingActivitiesState {
        return when (action) {
            is ReadingActivityRequests.Fetch.Success ->
                state.readingActivities.copy(
                    readingActivities = state.readingActivities.readingActivities + (action.readingActivityParams to action.readingActivities)
                )

            else -> state.readingActivities
        }
    }
}
