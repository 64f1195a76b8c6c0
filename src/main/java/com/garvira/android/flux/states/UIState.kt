/*
 * Rekotlin UI state holding the current activity, group and course ids, connectivity flags and two
 * nullable daily-goal Long values.
 */
package com.garvira.android.flux.states

import android.app.Activity
import org.rekotlin.StateType

data class UIState(
        val currentActivity: Activity? = null,
        val currentGroupId: String? = null,
        val currentCourseId: String? = null,
        val isOffline: Boolean = false,
        val isOnWifi: Boolean = false,
        val latestDailyGoalSuccess: Long? = null,
        val yesterdayDailyGoalSuccess: Long? = null
) : StateType
