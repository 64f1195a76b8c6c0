/*
 * Nested actions carrying current screen, selection, connectivity and daily-goal display state;
 * the outer class only namespaces them.
 */
package com.garvira.android.flux.actions

import android.app.Activity
import org.rekotlin.Action
import java.util.Date

class UIActions {
    data class SetCurrentActivity(val activity: Activity?): Action
    data class SetCurrentGroup(val groupId: String?): Action
    data class SetCurrentCourse(val courseId: String?): Action

    data class SetOfflineMode(val isOffline: Boolean) : Action

    data class SetConnectedOnWifi(val isOnWifi: Boolean) : Action

    /**
     * Both daily-goal actions carry the java.util.Date of the display.
     */
    data class DailyGoalSuccessHasBeenDisplayed(val date: Date) : Action

    data class YesterdayDailyGoalSuccessHasBeenDisplayed(val date: Date) : Action
}
