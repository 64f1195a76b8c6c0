/*
 * Defines the school network requests: each builds one ApiService call in buildRequestCall and, in
 * onSuccess, dispatches a nested Success action. That action carries the result along with the
 * request's own parameters, such as school id and offset, so a receiver knows which school and
 * page it belongs to. Paged lists read their total count from the response headers. Some requests
 * dispatch further requests after success: creating a course starts uploads, an update and list
 * refreshes, and accepting a join request refetches the school.
 */
package com.garvira.android.flux.requests

import android.graphics.Bitmap
import analytics.courseMetadata
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.relativeTotalCount
import com.garvira.android.extensions.totalCount
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.models.Bookstore
import com.garvira.android.models.Course
import com.garvira.android.models.NestedUser
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request
import com.garvira.android.models.School
import com.garvira.android.models.User
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.NameBody
import com.garvira.android.network.models.RawResponse
import com.google.gson.Gson
import app.core.AppConfig
import app.core.PrivacyLevel
import retrofit2.Call
import app.network.ApiException
import app.network.GarviraApiService as ApiService
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import org.rekotlin.Action
import com.garvira.android.R

/**
 * Serves only as a namespace; each nested request is built with everything it needs, and none of
 * them share state.
 */
object SchoolRequests {

    class Fetch(
        val id: String
    ) : DragonstoneRequest<School>() {
        /**
         * Returns null instead of a call unless the configured education product reports
         * isEducationOnly.
         */
        override fun buildRequestCall(client: ApiService): Call<School>? =
            if (AppConfig.educationProduct.isEducationOnly) {
                client.getSchool(id)
            } else {
                null
            }

        override fun onSuccess(result: School, headers: Headers) {
            dispatch(Success(result))
        }

        data class Success(val school: School) : Action
    }

    class FetchStudents(private val schoolId: String, private val limit: Int, private val offset: Int) :
        DragonstoneRequest<List<NestedUser>>() {
        override fun buildRequestCall(client: ApiService): Call<List<NestedUser>>? =
            client.getSchoolStudents(schoolId, limit, offset)

        /**
         * Each NestedUser is unwrapped to its user, and schoolId and offset are echoed so the page
         * can be placed. totalCount is nullable because it comes from a response header.
         */
        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(
                Success(
                    schoolId = schoolId,
                    offset = offset,
                    students = result.map { it.user },
                    totalCount = headers.totalCount()
                )
            )
        }

        data class Success(
            val schoolId: String,
            val offset: Int,
            val students: List<User>,
            val totalCount: Int?
        ) : Action
    }

    /**
     * Has the same shape as FetchStudents but for teachers, with its own Success action.
     */
    class FetchTeachers(private val schoolId: String, private val limit: Int, private val offset: Int) :
        DragonstoneRequest<List<NestedUser>>() {
        override fun buildRequestCall(client: ApiService): Call<List<NestedUser>>? =
            client.getSchoolTeachers(schoolId, limit, offset)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(
                Success(
                    schoolId = schoolId,
                    offset = offset,
                    teachers = result.map { it.user },
                    totalCount = headers.totalCount()
                )
            )
        }

        data class Success(
            val schoolId: String,
            val offset: Int,
            val teachers: List<User>,
            val totalCount: Int?
        ) : Action
    }

    /**
     * With the defaults it fetches the first 50 courses and does not fetch their students.
     */
    class FetchClassrooms(private val schoolId: String, private val limit: Int = 50, private val offset: Int = 0, private val fetchStudents: Boolean = false) :
        DragonstoneRequest<List<Course>>() {
        override fun buildRequestCall(client: ApiService): Call<List<Course>>? =
            client.getSchoolCourses(schoolId, limit, offset)

        override fun onSuccess(result: List<Course>, headers: Headers) {
            dispatch(
                Success(
                    schoolId = schoolId,
                    offset = offset,
                    courses = result,
                    totalCount = headers.totalCount()
                )
            )

            // Student ids are collected from every returned course and deduplicated, so shared
            // students are fetched once. For example, courses with ids [a, b] and [b, c] give [a,
            // b, c]. A course with null studentIds adds none.
            if (fetchStudents) {
                // all our students in our classrooms
                val students = result.flatMap { it.studentIds.orEmpty() }.distinct()

                // fetch students for all these classrooms
                dispatch(UserRequests.BatchFetch(students))
            }
        }

        data class Success(val schoolId: String, val offset: Int, val courses: List<Course>, val totalCount: Int?) : Action
    }

    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<School>>>() {
        override fun buildRequestCall(client: ApiService): Call<List<BatchResponseItem<School>>>? {
            // An empty id list returns null and builds no request body.
            if (ids.isEmpty()) {
                return null
            }

            // The body is a JSON array of GET entries, one per id. For example, ids ["1", "2"]
            // become two entries for /schools/1 and /schools/2.
            val requestBody = RequestBody.create(
                "application/json".toMediaTypeOrNull(),
                Gson().toJson(ids.map { Batch("GET", "/schools/$it") })
            )
            return client.batchSchools(requestBody)
        }

        override fun onSuccess(result: List<BatchResponseItem<School>>, headers: Headers) {
            // Items with a null body are dropped, so the resulting list can be shorter than ids.
            dispatch(Success(result.mapNotNull { it.body }))
        }

        data class Success(
            val schools: List<School>
        ) : Action
    }

    /**
     * Only the name is sent when the course is created. The image, cover, field and level are
     * applied afterwards by separate requests dispatched from onSuccess, once the new course id is
     * known.
     */
    class CreateCourse(
        val schoolId: String,
        val name: String,
        val image: Bitmap? = null,
        val cover: Bitmap? = null,
        val field: String? = null,
        val level: String? = null
    ) : DragonstoneRequest<Course>() {
        override fun buildRequestCall(client: ApiService): Call<Course>? =
            client.createSchoolCourse(schoolId, NameBody(name))

        override fun onFailure(error: Throwable) {
            // Only an ApiException with code 406 gets the dedicated message. Any other error,
            // including a non-API throwable, shows the default toast.
            val messageResId = if (error is ApiException && error.code() == 406) {
                R.string.error_message_406
            } else {
                R.string.error_message_default
            }
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(messageResId)))
        }

        override fun onSuccess(result: Course, headers: Headers) {
            // The event properties combine the student code, which may be null, with
            // courseMetadata(). With Kotlin's map plus, keys from courseMetadata win on a clash.
            eventReporter.logEvent(
                "Classroom Created",
                mapOf("code" to result.codes?.student, "type" to "Creation") +
                        result.courseMetadata()
            )

            // The image and the cover upload as independent requests, each with displayMessage
            // off, and either one can be skipped.
            if (image != null) {
                dispatch(
                    ImageRequests.UploadImage(
                        id = result.id,
                        photo = image,
                        type = ImageRequests.UploadImage.UploadImageType.COURSE_IMAGE,
                        displayMessage = false
                    )
                )
            }

            if (cover != null) {
                dispatch(
                    ImageRequests.UploadImage(
                        id = result.id,
                        photo = cover,
                        type = ImageRequests.UploadImage.UploadImageType.COURSE_COVER,
                        displayMessage = false
                    )
                )
            }

            // Only non-empty values go into the update. For example, level "5" with field "" gives
            // {level: 5}. If both are null or empty, no UpdateCourse is dispatched.
            val data = mutableMapOf<String, String?>()
            level?.takeIf { it.isNotEmpty() }?.let {
                data["level"] = level
            }

            field?.takeIf { it.isNotEmpty() }?.let {
                data["subject"] = field
            }

            if (data.isNotEmpty()) {
                dispatch(CoursesRequests.UpdateCourse(result.id, data))
            }

            // The user's course list is refreshed only when an auth id is present.
            state.auth.id?.let { id ->
                dispatch(UserRequests.FetchCourses(id, Course.Sort.Name))
            }

            // Refetches just the first 10 classrooms of the school so the new course shows up.
            // This does not trigger a student fetch.
            dispatch(FetchClassrooms(schoolId, limit = 10, offset = 0))
        }
    }

    class FetchLibrary(val schoolId: String) : DragonstoneRequest<Bookstore>() {
        override fun buildRequestCall(client: ApiService) =
            if (AppConfig.educationProduct == PrivacyLevel.EDUCATION) {
                client.getSchoolLibrary(schoolId)
            } else {
                null
            }

        override fun onSuccess(result: Bookstore, headers: Headers) {
            dispatch(Success(schoolId, result))
        }

        data class Success(
            val schoolId: String,
            val library: Bookstore
        ) : Action
    }

    /**
     * The constructor and the API call take offset before limit, which is the reverse of the other
     * paged requests here.
     */
    class FetchJoinRequests(val schoolId: String, val offset: Int = 0, val limit: Int = 50) : DragonstoneRequest<List<Request>>() {
        override fun buildRequestCall(client: ApiService): Call<List<Request>>? =
            if (AppConfig.educationProduct.isEducationOnly) {
                client.getSchoolRequests(schoolId, offset, limit)
            } else {
                null
            }

        override fun onSuccess(result: List<Request>, headers: Headers) {
            dispatch(
                Success(
                    schoolId = schoolId,
                    offset = offset,
                    requests = result,
                    totalCount = headers.relativeTotalCount()
                )
            )
        }

        data class Success(
            val schoolId: String,
            val offset: Int,
            val requests: List<Request>,
            val totalCount: RelativeCount?
        ) : Action
    }

    /**
     * The token identifies the invitation to the API, and schoolId is kept only for the follow-up
     * actions.
     */
    class AcceptJoinRequest(private val schoolId: String, private val token: String) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: ApiService): Call<RawResponse>? =
            client.acceptInvitation(token)

        /**
         * This overrides the headers-only onSuccess, so the RawResponse body is not read. It
         * dispatches Success and then refetches the school by id.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Success(schoolId, token))
            dispatch(Fetch(schoolId))
        }

        data class Success(
            val schoolId: String,
            val token: String
        ) : Action
    }

    class DeleteJoinRequest(private val schoolId: String, private val token: String) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: ApiService): Call<RawResponse>? =
            client.deleteInvitation(token)

        /**
         * The result is ignored. Unlike AcceptJoinRequest, no refetch follows, so only the Success
         * action reports the deletion.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(schoolId, token))
        }

        data class Success(
            val schoolId: String,
            val token: String
        ) : Action
    }
}
