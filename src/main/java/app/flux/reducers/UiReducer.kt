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
            newState = newState.copy(activity = action.activity)
        } else if (action is UIActions.SetCurrentGroup) {
            newState = newState.copy(currentGroupId = action.groupId)
        } else if (action is UIActions.SetCurrentCourse) {
            newState = newState.copy(currentCourseId = action.courseId)
        } else if (action is UIActions.SetOfflineMode) {
            newState = newState.copy(isOffline = action.isOffline)
        } else if (action is UIActions.SetConnectedOnWifi) {
            newState = newState.copy(isConnectedOnWifi = action.isOnWifi)
        } else if (action is UIActions.DailyGoalSuccessHasBeenDisplayed) {
            newState = newState.copy(dailyGoalSuccessDate = action.date.time)
        } else if (action is UIActions.YesterdayDailyGoalSuccessHasBeenDisplayed) {
            newState = newState.copy(yesterdayDailyGoalSuccessDate = action.date.time)
        } else if (action is UserRequests.UpdateReadingObjectives.Success) {
            newState = newState.copy(dailyGoalSuccessDate = null)
        }

        return newState
    }
}
