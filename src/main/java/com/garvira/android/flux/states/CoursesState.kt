/*
 * Describes the course slice of a ReKotlin store as an immutable data class whose fields all
 * default to empty or null, so a fresh instance is already a valid starting state. Updates replace
 * it through copy().
 */
package com.garvira.android.flux.states

import com.garvira.android.models.Course
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.models.Request
import com.garvira.android.models.Result
import com.google.gson.annotations.Expose as StateField
import org.rekotlin.StateType

data class CoursesState(
    val courses: Map<String, Course> = emptyMap(),
    val requests: Map<String, List<Request>> = emptyMap(),
    val requestsCount: Map<String, Int?> = emptyMap(),
    val stats: Map<String, CourseStats> = emptyMap(),
    val leaderboards: Map<String, List<CourseLeaderboardItem>> = emptyMap(),
    val studentsLeaderboards: Map<String, Map<String, List<CourseLeaderboardItem>>> = emptyMap(),
    val leaderboardsUpdated: Map<String, Long> = emptyMap(),
    val contributions: Map<String, List<CourseContributionItem>> = emptyMap(),
    val contributionsUpdated: Map<String, Long> = emptyMap(),
    val studentStats: Map<String, Map<String, CourseStats>> = emptyMap(),
    val statsStartTime: Long? = null,
    val statsEndTime: Long? = null,
    val selectedStudentId: String? = null,
    val selectedFormId: String? = null,
    @StateField val lastSyncedCourseId: Result<String>? = null
) : StateType
