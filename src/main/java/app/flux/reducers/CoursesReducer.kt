/*
 * Computes the courses slice of the app state from each dispatched action, returning a new
 * CoursesState built with copy rather than changing the old one. Maps keyed by course id hold
 * courses, join requests and their counts, stats, leaderboards, contributions and student stats.
 * Success actions add or replace entries, while several fetch actions first remove the entry for
 * their course. A few branches hold selection and time-range values, and an auth change resets
 * everything to a default CoursesState.
 */
package app.flux.reducers

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.CourseActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.CoursesState
import com.garvira.android.models.Request
import com.garvira.android.models.Result
import org.rekotlin.Action

/**
 * Holds no fields, so reduce's result depends only on its action and state arguments.
 */
object CoursesReducer {
/**
 * Returns the courses state updated for the given action, or the current one
 * when the action does not concern courses.
 */
fun reduce(action: Action, state: AppState): CoursesState {
  // Branches read either state.courses or this alias; both name the same CoursesState.
  val coursesState = state.courses
  // Map plus with a pair or another map replaces entries that have the same course id, so
  // refetched courses overwrite older copies instead of being added twice.
  return when (action) {
    is CoursesRequests.Fetch.Success -> coursesState.copy(
      courses = state.courses.courses + (action.course.id to action.course)
    )
    is CoursesRequests.DeleteCourse.Success -> coursesState.copy(
      courses = state.courses.courses - action.id
    )
    is UserRequests.FetchCourses.Success -> coursesState.copy(
      courses = state.courses.courses + action.courses.associate { it.id to it }
    )
    is CoursesRequests.BatchFetch.Success -> coursesState.copy(
      courses = state.courses.courses + action.courses.associate { it.id to it }
    )
    is CoursesRequests.AddBookToCourse.Success -> {
      // An update for a course that is not loaded is dropped, and the state is returned as is. A
      // null formIds counts as empty, and distinct keeps ids unique: adding b to [a, b] leaves [a,
      // b], while adding c gives [a, b, c].
      val course = coursesState.courses[action.courseId] ?: return coursesState
      coursesState.copy(
        courses = coursesState.courses +
            (action.courseId to course.copy(
              formIds = (course.formIds ?: emptyList())
                .plus(action.formId)
                .distinct()
            ))
      )
    }
    is CoursesRequests.RemoveBookFromCourse.Success -> {
      // A null formIds stays null rather than becoming empty, and an unknown course leaves the
      // state unchanged.
      val course = coursesState.courses[action.courseId] ?: return coursesState
      coursesState.copy(
        courses = coursesState.courses +
            (action.courseId to course.copy(
              formIds = course.formIds?.minus(action.formId)
            ))
      )
    }
    is SchoolRequests.FetchClassrooms.Success -> coursesState.copy(
      courses = state.courses.courses + action.courses.associate { it.id to it }
    )
    is CoursesRequests.RemoveStudent.Success -> {
      // Follows the same pattern as book removal, applied to studentIds with the removed user's
      // id.
      val course = coursesState.courses[action.courseId] ?: return coursesState
      coursesState.copy(
        courses = coursesState.courses +
            (action.courseId to course.copy(
              studentIds = course.studentIds?.minus(action.userId)
            ))
      )
    }
    is CoursesRequests.FetchRequestsToJoin.Success -> coursesState.copy(
      // Pages are merged at their offset; gaps are filled with placeholder requests
      requests = state.courses.requests +
          (action.courseId to state.courses.requests[action.courseId].overwriteWithPadding(
            action.requests,
            action.offset,
            Request("token", type = Request.Type.UNKNOWN)
          )),
      requestsCount = state.courses.requestsCount +
          (action.courseId to action.count)
    )
    is AuthActions.SetAuth -> CoursesState()
    is CoursesRequests.AcceptCourseRequest.Success -> {
      // Both the course's request list and a request with the matching token must exist, otherwise
      // nothing changes. Only that one matched request object is taken out of the course's list.
      val requests = coursesState.requests[action.courseId] ?: return coursesState
      val request = requests.find { it.token == action.token } ?: return coursesState
      coursesState.copy(
        requests = coursesState.requests + (action.courseId to requests.minus(request))
      )
    }
    is CoursesRequests.DeleteCourseRequest.Success -> {
      // Handled exactly like accepting: the matched request leaves the course's pending list.
      val requests = coursesState.requests[action.courseId] ?: return coursesState
      val request = requests.find { it.token == action.token } ?: return coursesState
      coursesState.copy(
        requests = coursesState.requests + (action.courseId to requests.minus(request))
      )
    }
    is CoursesRequests.FetchStats.Success -> coursesState.copy(
      stats = state.courses.stats + (action.courseId to action.stats)
    )
    is CoursesRequests.FetchStats -> coursesState.copy(
      stats = coursesState.stats.minus(action.courseId)
    )
    is CoursesRequests.FetchLeaderboard.Success -> {
      // With a student id, the leaderboard goes into a nested map per course keyed by student,
      // which is created empty on first use; other students' entries for that course are kept.
      // Either branch stores action.end as the course's leaderboardsUpdated value.
      if (action.studentId != null) {
        coursesState.copy(
          studentsLeaderboards = coursesState.studentsLeaderboards +
              (action.courseId to (coursesState.studentsLeaderboards[action.courseId] ?: mapOf())
                  + (action.studentId to action.leaderboard)),
          leaderboardsUpdated = coursesState.leaderboardsUpdated + (action.courseId to action.end)
        )
      } else {
        coursesState.copy(
          leaderboards = coursesState.leaderboards + (action.courseId to action.leaderboard),
          leaderboardsUpdated = coursesState.leaderboardsUpdated + (action.courseId to action.end)
        )
      }
    }
    is CoursesRequests.FetchLeaderboard ->
      if (action.studentId == null) {
        // A course-wide fetch drops the old leaderboard and its end marker. A per-student fetch
        // clears nothing, so earlier student leaderboards stay visible.
        coursesState.copy(
          leaderboards = coursesState.leaderboards.minus(action.courseId),
          leaderboardsUpdated = coursesState.leaderboardsUpdated.minus(action.courseId)
        )
      } else {
        coursesState
      }
    is CoursesRequests.FetchContributions -> coursesState.copy(
      contributions = coursesState.contributions.minus(action.courseId),
      contributionsUpdated = coursesState.contributionsUpdated.minus(action.courseId)
    )
    is CoursesRequests.FetchContributions.Success -> coursesState.copy(
      contributions = coursesState.contributions +
          (action.courseId to action.contributions),
      contributionsUpdated = coursesState.contributionsUpdated +
          (action.courseId to action.end)
    )
    is CoursesRequests.FetchStudentsStats.Success -> {
      coursesState.copy(
        studentStats = coursesState.studentStats + (action.courseId to action.stats)
      )
    }
    is CoursesRequests.FetchStudentsStats -> {
      // The fetch action removes the course's student stats, and its success stores the new ones
      // under the same course id.
      coursesState.copy(
        studentStats = coursesState.studentStats.minus(action.courseId)
      )
    }
    is CoursesRequests.SyncGrantedCourse,
    is UserRequests.FetchGrantableCourses -> {
      // Starting a sync, or fetching grantable courses, clears the previous sync result, so null
      // means no outcome has been recorded yet.
      coursesState.copy(
        lastSyncedCourseId = null
      )
    }
    is CoursesRequests.SyncGrantedCourse.Success -> {
      // The synced course is merged into courses, and its id is wrapped in Result.Success so
      // readers can tell this outcome apart from the Failure branch below.
      coursesState.copy(
        courses = coursesState.courses + (action.course.id to action.course),
        lastSyncedCourseId = Result.Success(action.course.id)
      )
    }
    is CoursesRequests.SyncGrantedCourse.Failure -> {
      coursesState.copy(
        lastSyncedCourseId = Result.Failure(action.error)
      )
    }
    is CourseActions.UpdateTimeRange -> {
      // Both bounds are replaced together from the action, so a caller changing one must still
      // pass the other.
      coursesState.copy(
        statsStartTime = action.start,
        statsEndTime = action.end
      )
    }
    is CourseActions.SetSelectedStudentId -> {
      coursesState.copy(
        selectedStudentId = action.studentId
      )
    }
    is CourseActions.SetSelectedFormId -> {
      coursesState.copy(
        selectedFormId = action.formId
      )
    }
    else -> coursesState
  }
}
}
