/*
 * Switches the analytics tracker off when the user is switched and back on at logout, then always
 * forwards the action. It ignores dispatch and state. Each matching action builds a new
 * KoinComponent holder with a null qualifier to resolve the tracker.
 */
package app.middleware

import analytics.AnalyticsTracker
import org.rekotlin.Middleware
import com.garvira.android.flux.actions.SuActions
import com.garvira.android.flux.states.AppState
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.Qualifier

object SuMiddlewareHolder {
  val middleware: Middleware<AppState> = { _, _ ->
    { next -> { action ->
        when (action) {
            is SuActions.SwitchUser -> {
                // SwitchUser sets isDisabled to true, and Logout at the next branch sets it back
                // to false.
                SwitchUserSession(null).session.isDisabled = true
            }
            is SuActions.Logout -> {
                LogoutSession(null).session.isDisabled = false
            }
            else -> {}
        }
        next(action)
      }
    }
  }

  // Resolves the tracker from Koin's root scope.
  class SwitchUserSession(qualifier: Qualifier?) : KoinComponent {
    val session: AnalyticsTracker = get(qualifier)
  }

  class LogoutSession(qualifier: Qualifier?) : KoinComponent {
    val session: AnalyticsTracker = get(qualifier)
  }
}
