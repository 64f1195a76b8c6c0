/*
 * ReKotlin actions, each carrying a single Boolean saying whether a given dialog can show.
 */
package com.garvira.android.flux.actions

import org.rekotlin.Action

class PreferencesActions {

    data class SetCanShowDailyGoalSuccessDialog(val canShow: Boolean) : Action
    data class SetCanShowReadAloudDiscoverDialog(val canShow: Boolean) : Action
}
