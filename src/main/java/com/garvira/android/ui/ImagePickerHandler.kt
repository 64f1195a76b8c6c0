/*
 * Lets the user pick an image from the gallery or the camera, then turns the returned activity
 * result into an image upload. showImageSourceDialog starts the picker with a request code from
 * ImageSource. The host must pass its activity result to handleImagePickerResult. That method maps
 * the request code to an upload type and a target id, gets a bitmap through getBitmapFromResult,
 * and either dispatches an upload request to the shared store or shows an error toast. The course
 * and group ids given to the constructor are the targets for course and group uploads.
 */
package com.garvira.android.ui

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.core.AppComponent
import app.core.RequestCode
import com.garvira.android.R
import com.garvira.android.extensions.AdminActionListeners
import com.garvira.android.extensions.IconItemAdapter
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.ImageRequests
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Helper class for consolidating various image picker functions
 */
class ImagePickerHandler(private val courseId: String? = null, private val groupId: String? = null) : AppComponent {

    /**
     * Errors are shown by dispatching a long toast action to the store. This is used both when no
     * bitmap can be read and when the picker returns a result code that is neither OK nor
     * cancelled.
     */
    private fun showToast(context: Context) {
        store.dispatch(FeedbackAction.ShowToast(context.getString(R.string.image_picker_error), Toast.LENGTH_LONG))
    }

    //
    // Bitmap from result
    //

    fun getBitmapFromResult(
        context: Context,
        result: Intent?
    ): Bitmap? {

        // A missing intent is logged and gives null, and the caller then shows the error toast.
        if (result == null) {
            eventReporter.logInfo(
                eventName = "image picker no intent"
            )
            return null
        }

        // A camera capture started without an output URI returns a small bitmap under the "data"
        // extra. The safe cast gives null if that extra is absent or is not a Bitmap, so the code
        // falls through to the URI path.
        var bitmap = result.extras?.get("data") as? Bitmap
        if (bitmap != null) {
            return bitmap
        } else {
            // A gallery pick returns a content URI as the intent data rather than a bitmap.
            val selectedImage = result.data
            if (selectedImage != null) {

                try {
                    //Note: FileNotFoundException: The specified file could not be found.
                    val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, selectedImage)
                    return bitmap
                } catch (exception: FileNotFoundException) {
                    // Both failure types are logged with the URI and then fall through to return
                    // null.
                    eventReporter.logInfo(
                        eventName = "image picker failure",
                        exception = exception,
                        metadata = mapOf("uri" to selectedImage.toString())
                    )
                } catch (exception: IOException) {
                    eventReporter.logInfo(
                        eventName = "image picker failure",
                        exception = exception,
                        metadata = mapOf("uri" to selectedImage.toString())
                    )
                }

            } else {
                // The intent carried neither a bitmap extra nor a URI.
                eventReporter.logInfo(
                    eventName = "image picker no bitmap"
                )
            }
        }

        return null
    }

    //
    // Handle request
    //

    fun handleImagePickerResult(
        context: Context?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {

        // Returning false means the result was not handled here.
        if (context == null) {
            return false
        }

        // Each when branch assigns both vals exactly once, and the else branch returns, so both
        // are definitely set after the when.
        val imageRequest: ImageRequests.UploadImage.UploadImageType
        val id: String?

        when {
            // Camera and gallery codes map to the same upload type, because once a bitmap is
            // extracted the source no longer matters.
            requestCode == RequestCode.IMAGE_PICKER_CAMERA_IMAGE.toRequestCode() || requestCode == RequestCode.IMAGE_PICKER_GALLERY_IMAGE.toRequestCode() -> {
                imageRequest = ImageRequests.UploadImage.UploadImageType.USER_IMAGE
                // User uploads target the signed-in user's id from the store's auth state.
                id =  store.state.auth.id
            }

            requestCode == RequestCode.IMAGE_PICKER_CAMERA_COVER.toRequestCode() || requestCode == RequestCode.IMAGE_PICKER_GALLERY_COVER.toRequestCode() -> {
                imageRequest = ImageRequests.UploadImage.UploadImageType.USER_COVER
                id =  store.state.auth.id
            }

            requestCode == RequestCode.IMAGE_PICKER_CAMERA_IMAGE_COURSE.toRequestCode() || requestCode == RequestCode.IMAGE_PICKER_GALLERY_IMAGE_COURSE.toRequestCode() -> {
                imageRequest = ImageRequests.UploadImage.UploadImageType.COURSE_IMAGE
                // Comes from the constructor, so it is null if this handler was built without a
                // courseId.
                id =  courseId
            }

            requestCode == RequestCode.IMAGE_PICKER_CAMERA_COVER_COURSE.toRequestCode() || requestCode == RequestCode.IMAGE_PICKER_GALLERY_COVER_COURSE.toRequestCode() -> {
                imageRequest = ImageRequests.UploadImage.UploadImageType.COURSE_COVER
                id =  courseId
            }

            requestCode == RequestCode.IMAGE_PICKER_CAMERA_IMAGE_GROUP.toRequestCode() || requestCode == RequestCode.IMAGE_PICKER_GALLERY_IMAGE_GROUP.toRequestCode() -> {
                imageRequest = ImageRequests.UploadImage.UploadImageType.GROUP_IMAGE
                id =  groupId
            }

            requestCode == RequestCode.IMAGE_PICKER_CAMERA_COVER_GROUP.toRequestCode() || requestCode == RequestCode.IMAGE_PICKER_GALLERY_COVER_GROUP.toRequestCode() -> {
                imageRequest = ImageRequests.UploadImage.UploadImageType.GROUP_COVER
                id =  groupId
            }

            else -> {
                // Request codes not in any branch, such as the SHARE and CREATE_COURSE_* codes in
                // ImageSource, return false so the caller can handle them itself.
                return false
            }
        }

        // A recognised code with no target id is treated as handled. For example, a COURSE_IMAGE
        // result on a handler built without a courseId returns true with no upload and no toast.
        if (id == null) {
            return true
        }

        when (resultCode) {
            RESULT_OK -> {
                // The upload request carries the target id, the decoded bitmap and the type chosen
                // above.
                val bitmap = getBitmapFromResult(context = context, result = data)
                if (bitmap != null) {
                    store.dispatch(ImageRequests.UploadImage(id, bitmap, imageRequest))
                } else {
                    showToast(context)
                }
            }

            // A user cancel is ignored silently.
            RESULT_CANCELED -> {
            }

            else -> showToast(context)
        }

        return true

    }

    //
    // Dialog
    //

    fun showImageSourceDialog(activity: Activity? = null, fragment: Fragment? = null, title: String, type: ImageSource) {

        // The activity is used if it is given. Otherwise the fragment's context is used. If
        // neither is available, the method returns without showing a dialog.
        val context: Context = when {
            activity != null -> activity
            // The fragment's context is read again because the earlier null check does not
            // smart-cast a property getter.
            fragment?.context != null -> fragment.context ?: return
            else -> return
        }

        val items: List<IconItemAdapter.Item> = listOf(
           IconItemAdapter.Item(context.getString(R.string.from_your_photos), null).apply {
               action = {
                   val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                   photoPickerIntent.type = "image/*"
                   activity?.startActivityForResult(Intent.createChooser(photoPickerIntent, context.getString(R.string.pick_image_title)), type.galleryCode)
                   fragment?.startActivityForResult(Intent.createChooser(photoPickerIntent, context.getString(R.string.pick_image_title)), type.galleryCode)
               }
            },
            IconItemAdapter.Item(context.getString(R.string.take_picture), null).apply {
                // No output URI is set, so the camera result arrives as the "data" extra bitmap
                // that getBitmapFromResult reads first.
                action =  {
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    activity?.startActivityForResult(takePictureIntent, type.cameraCode)
                    fragment?.startActivityForResult(takePictureIntent, type.cameraCode)
                }
            }
        )

        // The adapter and the click listener are both built from the same items list.
        AlertDialog.Builder(context)
            .setAdapter(IconItemAdapter(context, items), AdminActionListeners.clickListener(items))
            .setTitle(title)
            .show()

    }

    /**
     * Pairs a gallery request code with a camera request code for each upload target. The value
     * passed to showImageSourceDialog decides which code returns to handleImagePickerResult.
     */
    enum class ImageSource(val galleryCode: Int, val cameraCode: Int) {
        SHARE(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_SHARE.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_SHARE.toRequestCode()
        ),
        IMAGE(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_IMAGE.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_IMAGE.toRequestCode()
        ),
        COVER(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_COVER.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_COVER.toRequestCode()
        ),
        GROUP_IMAGE(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_IMAGE_GROUP.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_IMAGE_GROUP.toRequestCode()
        ),
        GROUP_COVER(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_COVER_GROUP.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_COVER_GROUP.toRequestCode()
        ),
        COURSE_IMAGE(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_IMAGE_COURSE.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_IMAGE_COURSE.toRequestCode()
        ),
        COURSE_COVER(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_COVER_COURSE.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_COVER_COURSE.toRequestCode()
        ),
        CREATE_COURSE_IMAGE(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_IMAGE.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_IMAGE.toRequestCode()
        ),
        CREATE_COURSE_COVER(
            galleryCode = RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_COVER.toRequestCode(),
            cameraCode = RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_COVER.toRequestCode()
        )
    }

}
