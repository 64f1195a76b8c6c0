/*
 * Sends the app's course-related server requests, each as a request object that builds a Retrofit
 * call against GarviraApiService in buildRequestCall and, on completion, dispatches rekotlin
 * actions, mostly a nested Success data class that reducers consume. Several requests chain
 * further work by dispatching other requests: a course fetch can trigger user batch fetches, and
 * mutations such as adding students, updating a course or accepting a join request dispatch Fetch
 * to reload the course. Requests that implement ReportedAction build an analytics MetadataAction
 * from the current AppState, adding course and form metadata only when those objects are already
 * in state. Batch requests serialize a list of Batch(method, path) entries with Gson into one JSON
 * body and get back one BatchResponseItem per entry.
 */
package com.garvira.android.flux.requests

import analytics.Action
import analytics.courseMetadata
import analytics.formMetadata
import analytics.AnalyticsTracker
import com.garvira.android.extensions.appContext
import com.garvira.android.extensions.xGarviraCountValue
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.models.Request
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.RequestBodyBuilder
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import app.core.AppConfig
import retrofit2.Call
import app.network.GarviraApiService
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import com.garvira.android.R

/**
 * A collection of all requests that interacts with the course endpoints
 */
object CoursesRequests {

    /**
     * Loads a single course by id; the two flags decide whether the course's teacher and student
     * users are fetched once the course arrives.
     */
    class Fetch(
        val id: String,
        private val fetchTeachers: Boolean = false,
        private val fetchStudents: Boolean = false
    ) : DragonstoneRequest<Course>() {

        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<Course>? {
            // Outside the education product no call is built and null is returned; otherwise the
            // course is requested by its id.
            return if (!AppConfig.educationProduct.isEducation) return null
            else client.getCourse(id)
        }

        override fun onSuccess(result: Course, headers: Headers) {
            // Success is dispatched before the user batch fetches, so the course reaches the store
            // first.
            dispatch(Success(result))
            if (fetchTeachers)
                dispatch(UserRequests.BatchFetch(result.teacherIds))
            if (fetchStudents)
                // studentIds is nullable, so the student fetch is skipped when the course carries
                // none even if fetchStudents is true, while teacherIds is passed on as is.
                result.studentIds?.let { dispatch(UserRequests.BatchFetch(it)) }
        }

        data class Success(val course: Course) : org.rekotlin.Action
    }

    /**
     * Deletes a [Course] from the server having the given [id].
     */
    class DeleteCourse(
        private val id: String
    ) : DragonstoneRequest<RawResponse>() {

        override fun buildRequestCall(
            client: GarviraApiService
        ) = client.deleteCourse(id)

        /**
         * This headers-only callback runs super first, then dispatches Success with the id the
         * request was built with, since the raw response carries no course, and finally confirms
         * the deletion with a snackbar.
         */
        override fun onSuccess(headers: Headers) {
            super.onSuccess(headers)
            dispatch(Success(id))
            dispatch(FeedbackAction.ShowSnackbar(R.string.classroom_deleted))
        }

        data class Success(val id: String) : org.rekotlin.Action
    }

    /**
     * Retrieve a list [Course] by batch from the server.
     */
    class BatchFetch(private val ids: List<String>) :
        DragonstoneRequest<List<BatchResponseItem<Course>>>() {

        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<List<BatchResponseItem<Course>>>? {
            // No call is built outside the education product or when the id list is empty, so an
            // empty batch is never sent.
            if (!AppConfig.educationProduct.isEducation || ids.none()) return null

            // Each id becomes one GET entry, e.g. ids ["a", "b"] give Batch("GET", "/courses/a")
            // and Batch("GET", "/courses/b"), and Gson serializes the list into a JSON array body.
            val requestBody = ids.map { id -> Batch("GET", "/courses/$id") }.run {
                val mediaType = "application/json".toMediaTypeOrNull()
                RequestBody.create(mediaType, Gson().toJson(this))
            }
            return client.batchCourses(requestBody)
        }

        override fun onSuccess(result: List<BatchResponseItem<Course>>, headers: Headers) {
            // Items without a body are dropped, so Success can carry fewer courses than ids were
            // requested.
            dispatch(Success(result.mapNotNull { it.body }))
        }

        data class Success(val courses: List<Course>) : org.rekotlin.Action
    }

    /**
     * Add a book to a course.
     */
    class AddBookToCourse(
        private val courseId: String,
        val formId: String,
        private val notifyUser: Boolean = true
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * The metadata map starts empty and is filled only from the course and form already
         * present in state; if either is not loaded, its keys are simply left out.
         */
        override fun analyticsEvent(
            state: AppState
        ): Action.MetadataAction {
            return Action.MetadataAction(
                "Add Book to Classroom",
                mutableMapOf<String, Any?>().apply {
                    state.courses.courses[courseId]?.let { putAll(it.courseMetadata()) }
                    state.forms.objects[formId]?.let { putAll(it.formMetadata()) }
                }
            )
        }

        override fun buildRequestCall(
            client: GarviraApiService
        ) = client.addCourseForm(courseId, formId)

        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            // super.onFailure always runs, but the error toast appears only when notifyUser is
            // true, which is the default.
            if (notifyUser) dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.error_common)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // Success carries both ids so a reducer can link the form to the course; unlike
            // removal, no toast is shown on success.
            dispatch(Success(courseId, formId))
        }

        data class Success(val courseId: String, val formId: String) : org.rekotlin.Action
    }

    /**
     * Remove a book from a course.
     */
    class RemoveBookFromCourse(
        private val courseId: String,
        private val formId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * Built the same way as in AddBookToCourse, only with a different event name.
         */
        override fun analyticsEvent(
            state: AppState
        ): Action.MetadataAction {
            return Action.MetadataAction(
                "Remove Book from Classroom",
                mutableMapOf<String, Any?>().apply {
                    state.courses.courses[courseId]?.let { putAll(it.courseMetadata()) }
                    state.forms.objects[formId]?.let { putAll(it.formMetadata()) }
                }
            )
        }

        override fun buildRequestCall(
            client: GarviraApiService
        ) = client.removeCourseForm(courseId, formId)

        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            // Unlike AddBookToCourse, the error toast here is shown unconditionally after the base
            // failure handling.
            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.error_common)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The confirmation toast is dispatched before Success.
            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.classroom_book_removed_toast)))
            dispatch(Success(courseId, formId))
        }

        data class Success(val courseId: String, val formId: String) : org.rekotlin.Action
    }

    /**
     * Add users to a course.
     */
    class AddStudents(
        private val courseId: String,
        private val usersIds: List<String>
    ) : DragonstoneRequest<List<BatchResponseItem<RawResponse>>>(), ReportedAction {
        /**
         * invite_kind is set to "Direct" first and course metadata is merged after it, so a
         * courseMetadata key with the same name would replace it.
         */
        override fun analyticsEvent(
            state: AppState
        ): Action.MetadataAction {
            return Action.MetadataAction(
                "Invite Students to Classroom",
                mutableMapOf<String, Any?>(
                    "invite_kind" to "Direct"
                ).apply {
                    state.courses.courses[courseId]?.let { putAll(it.courseMetadata()) }
                }
            )
        }

        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<List<BatchResponseItem<RawResponse>>>? {
            // Adds each user with its own POST inside one batch, e.g. course "c" and users ["u1",
            // "u2"] give /courses/c/students/u1 and /courses/c/students/u2.
            return client.batchRawResponses(usersIds.map { id ->
                Batch("POST", "/courses/$courseId/students/$id")
            }.run {
                val mediaType = "application/json".toMediaTypeOrNull()
                RequestBody.create(mediaType, Gson().toJson(this))
            })
        }

        override fun onSuccess(
            result: List<BatchResponseItem<RawResponse>>,
            headers: Headers
        ) {
            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.classroom_adding_success)))
            // The individual batch item results are not inspected; the success toast is shown and
            // the course is refetched with its students so state matches what the server applied.
            dispatch(Fetch(courseId, fetchStudents = true))
        }
    }

    /**
     * Remove an user from a course.
     */
    class RemoveStudent(
        val userId: String,
        val courseId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(
            state: AppState
        ): Action.MetadataAction {
            // The metadata is null when the course is not in state, and it is passed on that way.
            return Action.MetadataAction(
                "Remove Student from Classroom",
                state.courses.courses[courseId]?.courseMetadata()
            )
        }

        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<RawResponse>? {
            return client.removeCourseStudent(courseId, userId)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // Success carries both ids so a reducer can remove this student from that course.
            dispatch(Success(courseId, userId))

        }

        data class Success(
            val courseId: String,
            val userId: String
        ) : org.rekotlin.Action
    }

    /**
     * Update a [Course] on the server having the given [courseId].
     */
    class UpdateCourse(
        val courseId: String,
        private val newValues: Map<String, Any?>
    ) : DragonstoneRequest<RawResponse>() {

        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<RawResponse>? {
            // Only the keys present in newValues are put into the JSON object, so the update
            // carries just the fields the caller supplied.
            val body = RequestBodyBuilder()
                .putAll(newValues)
                .toJsonObject()
            return client.updateCourse(courseId, body)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            super.onSuccess(result, headers)
            // After the base handling, the course is refetched without teachers or students so
            // state reflects the server's copy.
            dispatch(Fetch(courseId))
        }
    }

    /**
     * Asks to join the course; the server answers with a request token.
     */
    class SendRequestToJoinCourse(val courseId: String) : DragonstoneRequest<HTTPUser.RequestToken>(), ReportedAction {
        override fun analyticsEvent(
            state: AppState
        ) = Action.MetadataAction(
            "Request Classroom Access",
            state.courses.courses[courseId]?.courseMetadata()
        )
        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<HTTPUser.RequestToken>? {
            return client.requestCourseInvite(courseId)
        }
        override fun onSuccess(result: HTTPUser.RequestToken, headers: Headers) {
            // Reloads the first page of notification requests, offset 0 with a limit of 10.
            dispatch(NotificationsRequests.FetchRequests(0, 10))
        }
    }

    /**
     * Cancels a join request; the token identifies it on the server, while courseId is used only
     * for analytics and the follow-up actions.
     */
    class DeleteCourseRequest(
        val courseId: String,
        val token: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(
            state: AppState
        ) = Action.MetadataAction(
            "Cancel Classroom Access Request",
            state.courses.courses[courseId]?.courseMetadata()
        )

        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<RawResponse>? {
            return client.deleteInvitation(token)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(courseId, token))
            // Success is dispatched first, then the course is refetched.
            dispatch(Fetch(courseId))
        }

        data class Success(
            val courseId: String,
            val token: String
        ) : org.rekotlin.Action
    }

    /**
     * Loads one page of requests to join a course, addressed by offset and limit.
     */
    class FetchRequestsToJoin(
        private val courseId: String,
        val offset: Int,
        val limit: Int
    ) : DragonstoneRequest<List<Request>>() {
        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<List<Request>>? {
            // getCourseRequests takes limit before offset, the reverse of this class's constructor
            // order.
            return client.getCourseRequests(courseId, limit, offset)
        }

        override fun onSuccess(result: List<Request>, headers: Headers) {
            // offset is echoed so a reducer knows which page the result belongs to, and count
            // comes from the response headers through xGarviraCountValue and can be null.
            dispatch(Success(courseId, offset, result, headers.xGarviraCountValue))
        }

        data class Success(
            val courseId: String,
            val offset: Int,
            val requests: List<Request>,
            val count: Int?
        ) : org.rekotlin.Action
    }

    class AcceptCourseRequest(
        val courseId: String,
        val token: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * This event carries no course metadata.
         */
        override fun analyticsEvent(state: AppState) =
            Action.MetadataAction("Accept Classroom Access Request")
        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<RawResponse>? {
            return client.acceptInvitation(token)
        }

        /**
         * Success lets a reducer drop the accepted request, then the course is refetched with its
         * students so the student list reflects the acceptance.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Success(courseId, token))
            dispatch(Fetch(courseId, fetchStudents = true))
        }
        data class Success(
            val courseId: String,
            val token: String
        ) : org.rekotlin.Action
    }

    /**
     * Loads statistics for the start..end window; studentId and formId are optional filters passed
     * through even when null.
     */
    class FetchStats(
        val courseId: String,
        val start: Long,
        val end: Long,
        private val studentId: String?,
        private val formId: String?
    ) : DragonstoneRequest<CourseStats>() {
        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<CourseStats>? {
            return client.getCourseStats(courseId, start, end, studentId, formId)
        }
        override fun onSuccess(result: CourseStats, headers: Headers) {
            // The stats are dispatched under the courseId they were requested for.
            dispatch(Success(courseId, result))
        }
        data class Success(
            val courseId: String,
            val stats: CourseStats
        ) : org.rekotlin.Action
    }

    /**
     * Loads the leaderboard for the start..end window, split into steps, with the same optional
     * filters as FetchStats.
     */
    class FetchLeaderboard(
        val courseId: String,
        val start: Long,
        val end: Long,
        private val steps: Int,
        val studentId: String?,
        private val formId: String?
    ) : DragonstoneRequest<List<CourseLeaderboardItem>>() {
        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<List<CourseLeaderboardItem>>? {
            return client.getCourseLeaderboard(courseId, start, end, steps, studentId, formId)
        }
        override fun onSuccess(result: List<CourseLeaderboardItem>, headers: Headers) {
            // end and studentId are echoed in Success so a reducer can tell which window and which
            // student the leaderboard answers.
            dispatch(Success(courseId, result, end, studentId))
        }
        data class Success(
            val courseId: String,
            val leaderboard: List<CourseLeaderboardItem>,
            val end: Long,
            val studentId: String?
        ) : org.rekotlin.Action
    }

    class FetchContributions(
        val courseId: String,
        val start: Long,
        val end: Long,
        private val steps: Int,
        private val studentId: String?,
        private val formId: String?
    ) : DragonstoneRequest<List<CourseContributionItem>>() {
        /**
         * Same window, steps and filters as the leaderboard, sent to the annotation statistics
         * endpoint.
         */
        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<List<CourseContributionItem>>? {
            return client.getCourseAnnotationStats(courseId, start, end, steps, studentId, formId)
        }
        override fun onSuccess(result: List<CourseContributionItem>, headers: Headers) {
            // end is echoed so a reducer can tell which window the contributions cover.
            dispatch(Success(courseId, result, end))
        }
        data class Success(
            val courseId: String,
            val contributions: List<CourseContributionItem>,
            val end: Long
        ) : org.rekotlin.Action
    }
    /**
     * Loads statistics for several students at once, one batch entry per student, all over the
     * same window.
     */
    class FetchStudentsStats(
        val courseId: String,
        val studentIds: List<String>,
        val start: Long,
        val end: Long
    ) : DragonstoneRequest<List<BatchResponseItem<CourseStats>>>() {
        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<List<BatchResponseItem<CourseStats>>>? {
            // Each student gets a GET with steps fixed at 3, e.g. course "c", start 100, end 200
            // and student "s1" give /courses/c/statistics?start=100&end=200&student=s1&steps=3.
            return studentIds.map { studentId ->
                Batch(
                    "GET",
                    "/courses/$courseId/statistics?start=$start&end=$end&student=$studentId&steps=3"
                )
            }.run {
                val mediaType = "application/json".toMediaTypeOrNull()
                RequestBody.create(mediaType, Gson().toJson(this))
            }.let { body ->
                client.batchCourseStats(body)
            }
        }
        override fun onSuccess(result: List<BatchResponseItem<CourseStats>>, headers: Headers) {
            // The user records for the same student ids are fetched alongside the stats.
            dispatch(UserRequests.BatchFetch(studentIds))
            // Items without a body are dropped, so a student whose stats came back empty is
            // missing from the map rather than mapped to null.
            dispatch(
                Success(
                    courseId,
                    // Each batch item answers the request made for the student at the same index
                    result.mapIndexedNotNull { index, item ->
                        item.body?.let { courseStats -> studentIds[index] to courseStats }
                    }.toMap()
                )
            )
        }
        data class Success(
            val courseId: String,
            val stats: Map<String, CourseStats>
        ) : org.rekotlin.Action
    }

    /**
     * Import or Update a Course.
     */
    @RequestAction.Unreported(400)
    class SyncGrantedCourse(
        val mode: Mode,
        val grantTypeSlug: String,
        val externalId: String
    ) : DragonstoneRequest<Course>() {

        /**
         * The mode chooses the analytics event sent on success and whether the user is notified;
         * both modes use the same create call.
         */
        enum class Mode {
            IMPORT,
            SYNC;

            /**
             * IMPORT reports a created classroom with type "Import"; course metadata is added
             * after it, so a clashing key from courseMetadata wins, while SYNC sends no metadata.
             */
            fun toAnalyticsEvent(course: Course): Action = when (this) {
                IMPORT -> Action.MetadataAction(
                    "Classroom Created",
                    mapOf("type" to "Import") + course.courseMetadata()
                )
                SYNC -> Action.MetadataAction("Sync External Classroom")
            }

            /**
             * IMPORT gives false and SYNC gives true, and this value travels in both Success and
             * Failure.
             */
            val notifyUser: Boolean
                get() = when (this) {
                    IMPORT -> false
                    SYNC -> true
                }
        }

        /**
         * SerializedName makes Gson emit the key external_id, e.g. externalId "abc" becomes
         * {"external_id":"abc"}.
         */
        private data class Params(@SerializedName("external_id") val externalId: String)

        override fun buildRequestCall(
            client: GarviraApiService
        ): Call<Course> {
            val params = Params(externalId)
            val body = Gson()
                .toJson(params)
                .let { jsonBody -> RequestBody.create("application/json".toMediaTypeOrNull(), jsonBody) }
            /**
             * grantTypeSlug goes into the create call alongside the JSON body.
             */
            return client.createCourse(grantTypeSlug, body)
        }

        /**
         * The base failure handling is not called; Failure carries the slug, the error and
         * notifyUser so the UI can decide whether to show it.
         */
        override fun onFailure(error: Throwable) {
            dispatch(Failure(grantTypeSlug, error, mode.notifyUser))
        }

        override fun onSuccess(result: Course, headers: Headers) {
            // This class is not a ReportedAction, so it tracks analytics itself, using the
            // returned course for the metadata.
            eventReporter.track(mode.toAnalyticsEvent(result))
            dispatch(Success(result, mode.notifyUser))

            // After Success, the teachers are fetched, and the students too when the course lists
            // any.
            dispatch(UserRequests.BatchFetch(result.teacherIds))
            result.studentIds?.let { dispatch(UserRequests.BatchFetch(it)) }
        }

        /**
         * Dispatched on any failure of the create call, carrying the slug, the error and the
         * mode's notifyUser value.
         */
        data class Failure(
            val grantTypeSlug: String,
            val error: Throwable,
            val notifyUser: Boolean
        ) : org.rekotlin.Action

        /**
         * Carries the created or synced course and whether the user should be told about it.
         */
        data class Success(
            val course: Course,
            val notifyUser: Boolean
        ) : org.rekotlin.Action
    }
}
