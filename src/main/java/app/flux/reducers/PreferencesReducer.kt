/*
 * Sets the daily goal success and read aloud discover dialog flags from their setter actions.
 */
package app.flux.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.PreferencesActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PreferencesState
import org.rekotlin.Action

object PreferencesReducer {
internal fun reducePreferences(action: Action, state: AppState): PreferencesState {
    // Each setter copies only its own flag. Logout replaces the slice with a fresh
    // PreferencesState, and any other action returns the current object.
    return when (action) {
        is PreferencesActions.SetCanShowDailyGoalSuccessDialog ->
            state.preferences.copy(
                canShowDailyGoalSuccessDialog = action.canShow,
            )
        is PreferencesActions.SetCanShowReadAloudDiscoverDialog ->
            state.preferences.copy(
                canShowReadAloudDiscoverDialog = action.canShow,
            )

        is AuthActions.Logout -> PreferencesState()

        else -> state.preferences
    }
}
}
