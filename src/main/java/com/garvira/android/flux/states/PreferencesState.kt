package com.garvira.android.flux.states

/**
 * Preferences controlling which dialogs may be shown.
 */
data class PreferencesState(
    val canShowDailyGoalSuccessDialog: Boolean = true,
    val canShowReadAloudDiscoverDialog: Boolean = true,
)
