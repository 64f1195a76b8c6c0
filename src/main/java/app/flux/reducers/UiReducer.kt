/*
 * Applies UI actions to the UI slice; each branch sets one field and any other action returns the
 * slice unchanged. The two daily-goal display actions store the action date's time value. A
 * successful reading-objectives update clears the latest daily goal success.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.UIState
import org.rekotlin.Action

object UiReducer {

    fun reduceUi(action: Action, state: AppState): UIState {
        var newState = state.ui

        if (action is UIActions.SetCurrentActivity) {
            newState = newState.copy(currentActivity = action.activity)
        } else if (action is UIActions.SetCurrentGroup) {
            newState = newState.copy(currentGroupId = action.groupId)
        } else if (action is UIActions.SetCurrentCourse) {
            newState = newState.copy(currentCourseId = action.courseId)
        } else if (action is UIActions.SetOfflineMode) {
            newState = newState.copy(isOffline = action.isOffline)
        } else if (action is UIActions.SetConnectedOnWifi) {
            newState = newState.copy(isOnWifi = action.isOnWifi)
        } else if (action is UIActions.DailyGoalSuccessHasBeenDisplayed) {
            // The date's time value is stored rather than the date object.
            newState = newState.copy(latestDailyGoalSuccess = action.date.time)
        } else if (action is UIActions.YesterdayDailyGoalSuccessHasBeenDisplayed) {
            newState = newState.copy(yesterdayDailyGoalSuccess = action.date.time)
        } else if (action is UserRequests.UpdateReadingObjectives.Success) {
            // Only the latest success is cleared; yesterdayDailyGoalSuccess keeps its value.
            newState = newState.copy(latestDailyGoalSuccess = null)
        }

        return newState
    }
}
