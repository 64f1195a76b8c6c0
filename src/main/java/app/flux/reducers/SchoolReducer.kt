/*
 * Derives the next SchoolState from the AppState for school, roster and join-request results.
 * School records sit in a map by id. Students, teachers and classrooms are kept per school as id
 * lists placed by page offset, each with a separate total count. Join requests are stored per
 * school as merged paged results. Every branch returns a copy, and unhandled actions return the
 * current slice.
 */
package app.flux.reducers

import com.garvira.android.extensions.overwriteWithPadding
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.SchoolState
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.minus
import com.garvira.android.models.Request
import org.rekotlin.Action

object SchoolReducer {
    /**
     * Fetched join requests are merged with a placeholder Request of type UNKNOWN. Accept and
     * delete behave identically, with two early exits. getOrElse returns the unchanged slice
     * straight from reduce when the school has no stored requests. A token matching no stored item
     * also returns the slice unchanged. Only a match yields a copy with that request removed.
     * SetAuth, not a logout, resets the slice to a fresh SchoolState.
     */
    fun reduce(action: Action, state: AppState): SchoolState {
        return when (action) {
            is SchoolRequests.Fetch.Success -> {
                // A school with a null id cannot serve as a map key, so it is ignored and the
                // slice is returned unchanged.
                if (action.school.id != null) {
                    state.schools.copy(
                        schools = state.schools.schools + (action.school.id to action.school)
                    )
                } else state.schools
            }

            is SchoolRequests.BatchFetch.Success -> {
                // The filter drops schools with a null id first, so the !! in associateBy never
                // meets null. For a repeated id the later school in the batch wins, and batch
                // entries replace stored ones.
                state.schools.copy(
                    schools = state.schools.schools + action.schools.filter { it.id != null }.associateBy { it.id!! }
                )
            }


            is SchoolRequests.FetchStudents.Success -> {
                // overwriteWithPadding receives the stored id list for this school, null if none
                // was loaded, along with the page of ids and its offset. The total count is stored
                // separately and replaced by each page's totalCount.
                state.schools.copy(

                    students = state.schools.students + (
                            action.schoolId to overwriteWithPadding(
                                list = state.schools.students[action.schoolId],
                                items = action.students.map { it.id },
                                offset = action.offset,
                                padding = ""
                            )
                            ),


                    studentCounts = state.schools.studentCounts + (action.schoolId to action.totalCount)

                )
            }

            is SchoolRequests.FetchTeachers.Success -> {
                // Teachers follow the same scheme as students: an id list per school with an
                // empty-string padding, and teacherCounts set to the latest reported total.
                state.schools.copy(
                    teachers = state.schools.teachers + (
                            action.schoolId to overwriteWithPadding(
                                list = state.schools.teachers[action.schoolId],
                                items = action.teachers.map { it.id },
                                offset = action.offset,
                                padding = ""
                            )
                            ),
                    teacherCounts = state.schools.teacherCounts + (action.schoolId to action.totalCount)
                )
            }

            is SchoolRequests.FetchClassrooms.Success -> {
                // Classroom ids come from action.courses, and classroomCounts takes the latest
                // totalCount for the school.
                state.schools.copy(
                    classrooms = state.schools.classrooms + (
                            action.schoolId to overwriteWithPadding(
                                list = state.schools.classrooms[action.schoolId],
                                items = action.courses.map { it.id },
                                offset = action.offset,
                                padding = ""
                            )
                            ),

                    classroomCounts = state.schools.classroomCounts + (action.schoolId to action.totalCount)
                )
            }

            is SchoolRequests.FetchJoinRequests.Success ->
                state.schools.copy(

                    joinRequests = state.schools.joinRequests + (action.schoolId to
                            state.schools.joinRequests[action.schoolId].merge(
                                new = action.requests,
                                offset = action.offset,
                                totalCount = action.totalCount,
                                placeholder = Request("", type = Request.Type.UNKNOWN)
                            )
                            )
                )

            is SchoolRequests.AcceptJoinRequest.Success ->
                state.schools.copy(
                    joinRequests = state.schools.joinRequests
                        .getOrElse(action.schoolId) { return state.schools }
                        .let { results ->
                            state.schools.joinRequests + (action.schoolId to
                                    (results.items
                                        ?.find { it.token == action.token }
                                        ?.let { return@let results.minus(it) }
                                        ?: return state.schools)
                                    )
                        }
                )

            is SchoolRequests.DeleteJoinRequest.Success ->
                state.schools.copy(
                    joinRequests = state.schools.joinRequests
                        .getOrElse(action.schoolId) { return state.schools }
                        .let { results ->
                            state.schools.joinRequests + (action.schoolId to
                                    (results.items
                                        ?.find { it.token == action.token }
                                        ?.let { return@let results.minus(it) }
                                        ?: return state.schools)
                                    )
                        }
                )

            is UserRequests.FetchSchools.Success -> {
                // Schools from a user's list go into the same id-keyed map as directly fetched
                // ones, so either path overwrites entries stored by the other.
                state.schools.copy(
                    schools = state.schools.schools + action.response.filter { it.id != null }.associateBy {
                        // Reached only for schools that passed the null-id filter.
                        it.id!!
                    }
                )
            }


            is AuthActions.SetAuth -> SchoolState()
            else -> state.schools
        }
    }
}
