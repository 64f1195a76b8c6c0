/*
 * Uploads a bitmap as the picture or cover of a user, group or course and reacts to the server's
 * answer. buildRequestCall writes the bitmap as JPEG into a temp file in the cache directory,
 * shows an optional progress toast, and picks the API call by upload type. The file field set
 * there is shared with onSuccess and onFailure, which delete that file afterwards. On success, a
 * toast may follow and the owning entity is fetched again by the same id.
 */
package com.garvira.android.flux.requests

import android.graphics.Bitmap
import com.garvira.android.extensions.appContext
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.network.models.RawResponse
import retrofit2.Call
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import com.garvira.android.R
import app.network.GarviraApiService as ApiService
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

object ImageRequests {

    /**
     * One upload: id names the user, group or course whose picture changes, and type chooses the
     * endpoint, the toast texts and which fetch follows success.
     */
    class UploadImage(
        private val id: String,
        private val photo: Bitmap,
        private val type: UploadImageType,
        private val displayMessage: Boolean = true,
    ) : DragonstoneRequest<RawResponse>() {

        /**
         * isCover only picks cover or photo wording for toasts; the owner kind comes from the
         * constant itself in the when blocks.
         */
        enum class UploadImageType(private val isCover: Boolean) {
            USER_IMAGE(false),
            USER_COVER(true),
            GROUP_IMAGE(false),
            GROUP_COVER(true),
            COURSE_IMAGE(false),
            COURSE_COVER(true);

            fun isCover(): Boolean = isCover
        }

        /**
         * Set in buildRequestCall and read by both callbacks to delete the temp file; if it is
         * still null there, the safe-call deletes do nothing.
         */
        private var file: File? = null

        /**
         * Compresses the whole bitmap into memory at quality 100, then writes those bytes to file
         * and builds a body that reads from that file.
         */
        private fun createRequestBody(bitmap: Bitmap, file: File): RequestBody {
            val bitmapBytes: ByteArray = ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                stream.toByteArray()
            }

            FileOutputStream(file).use { stream ->
                stream.write(bitmapBytes)
                stream.flush()
            }

            return RequestBody.create("image/jpeg".toMediaTypeOrNull(), file)
        }

        override fun buildRequestCall(client: ApiService): Call<RawResponse>? {
            try {
                // A new temp file on each call; an IOException here or while writing goes to the
                // catch, which shows a retry toast, logs and returns null.
                file = File.createTempFile("image", ".png", appContext.cacheDir)

                file?.let { file ->

                    if (displayMessage) {
                        if (type.isCover()) {
                            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.change_cover_uploading)))
                        } else {
                            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.change_photo_uploading)))
                        }
                    }

                    val avatarRequest = createRequestBody(photo, file)

                    // The when covers all six types, so each type maps to exactly one endpoint.
                    return when (type) {
                        UploadImageType.GROUP_COVER -> client.updateGroupCover(id, avatarRequest)
                        UploadImageType.GROUP_IMAGE -> client.updateGroupImage(id, avatarRequest)
                        UploadImageType.USER_COVER -> client.updateUserCover(id, avatarRequest)
                        UploadImageType.USER_IMAGE -> client.updateUserImage(id, avatarRequest)
                        UploadImageType.COURSE_COVER -> client.updateCourseCover(id, avatarRequest)
                        UploadImageType.COURSE_IMAGE -> client.updateCourseImage(id, avatarRequest)
                    }
                }
            } catch (ex: IOException) {
                dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.action_error_please_retry), 1))
                eventReporter.logEvent(
                    "fail to create or write image to file"
                )
                return null
            }

            // Reached only if file is null after creation.
            return null
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            try {
                // The file is deleted before any toast, so cleanup happens even when
                // displayMessage is false.
                file?.delete()
            } catch (ex: IOException) {
                eventReporter.logEvent("fail to delete image")
            }

            if (displayMessage) {
                if (type.isCover()) {
                    dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.change_cover_uploaded_successfully)))
                } else {
                    dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.change_photo_uploaded_successfully)))
                }
            }

            // Fetches the owner again by the same id so stored data reflects the upload.
            when (type) {
                UploadImageType.USER_IMAGE, UploadImageType.USER_COVER ->
                    dispatch(UserRequests.Fetch(id))
                UploadImageType.GROUP_IMAGE, UploadImageType.GROUP_COVER ->
                    dispatch(GroupsRequests.Fetch(id))
                UploadImageType.COURSE_IMAGE, UploadImageType.COURSE_COVER ->
                    dispatch(CoursesRequests.Fetch(id))
            }
        }

        /**
         * Base handling runs first; the retry toast here ignores displayMessage, unlike the
         * progress and success toasts.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(appContext.getString(R.string.action_error_please_retry), 0))

            try {
                file?.delete()
            } catch (ex: IOException) {
                eventReporter.logEvent("fail to delete image")
            }
        }
    }
}
