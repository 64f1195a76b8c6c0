/*
 * Lets the user pick an EPUB (or, for teachers, also a PDF), or accept an EPUB shared by another
 * app, and uploads it as a book form, then either adds it to a course or offers to open it. The
 * picker path runs openFilePicker, then onActivityResult, then handlePickedUri, then uploadBook. A
 * shared EPUB is held in pendingIntent by onCreate until onResume finds a logged-in user.
 * uploadBook copies the content into a cache file on the IO dispatcher and dispatches an upload
 * request to the store. It shows that request's progress, and on failure leaves a retry button
 * that repeats the same upload.
 */
package com.garvira.android.features.importBook

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import app.core.RequestCode
import app.core.RichTextHelper
import app.markup.getMarkupText
import com.garvira.android.R
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.putCourseId

import com.garvira.android.extensions.courseId
import com.garvira.android.extensions.createDeepLinkPendingIntent
import com.garvira.android.features.book.BookFragment
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.BaseActivity

import retrofit2.HttpException

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImportBookActivity : BaseActivity() {

    // EPUB received from another app, uploaded once the user is logged in
    private var pendingIntent: Intent? = null
    /**
     * Read from the launching intent in onCreate; when set, a finished upload is added to this
     * course and the activity closes instead of showing the confirm dialog, and the intro text
     * changes.
     */
    private var courseId: String? = null

    private fun openFilePicker() {
        Intent(Intent.ACTION_OPEN_DOCUMENT).run {
            type = "*/*"

            val mimeTypes = mutableListOf(
                    "application/epub+zip"
            )
            val currentUser = store.state.currentUser
            if (currentUser?.accountType == AccountType.TEACHER) {
                mimeTypes += "application/pdf"
            }
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())

            try {
                // The chosen document comes back through onActivityResult under this same request
                // code.
                startActivityForResult(this, RequestCode.CHOOSE_UPLOADED_EBOOK.toRequestCode())
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                        this@ImportBookActivity,
                        getString(R.string.no_file_browser_found),
                        Toast.LENGTH_SHORT
                ).show()
                eventReporter.reportError("no activity found to browse files", e)
            }
        }
    }

    /**
     * The dismiss listener also fires after either button, so the activity finishes in every case;
     * the positive button first sends a deep link to the book screen for formId.
     */
    private fun showConfirmDialog(formId: String) {
        AlertDialog.Builder(this)
                .setTitle(R.string.upload_book_success_title)
                .setMessage(R.string.upload_book_success_message)
                .setPositiveButton(R.string.read_book) { _, _ ->
                    createDeepLinkPendingIntent(R.id.bookFragment, BookFragment.createArguments(formId)).send()
                }
                .setNegativeButton(R.string.not_now, null)
                .setOnDismissListener { finish() }
                .show()
    }

    /**
     * Runs in lifecycleScope, so the upload is cancelled with the activity, and that cancellation
     * ends silently through the first catch.
     */
    private fun uploadBook(contentUri: Uri, mimeType: String?, fileName: String?) {
        lifecycleScope.launch {
            var temporaryFile: File? = null
            try {
                // Hiding both buttons keeps a second upload from starting while this one runs.
                findViewById<Button>(R.id.chooseButton).visibility = View.GONE
                findViewById<Button>(R.id.retryButton).visibility = View.GONE

                val uploadFileProgressIndicator = findViewById<ImageView>(R.id.loader)
                uploadFileProgressIndicator.visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.uploadingProgressBar).run {
                    progress = 0
                    visibility = View.VISIBLE
                }
                (uploadFileProgressIndicator.background as AnimationDrawable).start()

                // The stream is copied to a real file because the upload request takes a File; a
                // null stream makes checkNotNull throw, which lands in the generic catch and shows
                // retry.
                temporaryFile = withContext(Dispatchers.IO) {
                    File.createTempFile("bookupload", "tmp", cacheDir).apply {
                        checkNotNull(contentResolver.openInputStream(contentUri)).use { input ->
                            FileOutputStream(this).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }

                val uploadBookAction = FormsRequests.UploadBook(temporaryFile, mimeType, fileName)
                store.dispatch(uploadBookAction)
                // Child coroutine that maps each progress fraction onto the bar's 0 to 100 scale,
                // e.g. 0.374 becomes 37; the loop ends when the request's progress channel is
                // closed.
                launch {
                    for (progress in uploadBookAction.progressChannel) {
                        findViewById<ProgressBar>(R.id.uploadingProgressBar).progress = (progress * 100.0).roundToInt()
                    }
                }
                // A null form closes the activity with no message.
                val form = uploadBookAction.awaitCompletion()
                if (form == null) {
                    finish()
                } else {
                    if (courseId != null) {
                        // The course id was checked just above and is only set in onCreate, so the
                        // non-null assertion holds here.
                        store.dispatch(CoursesRequests.AddBookToCourse(courseId!!, form.id, false))
                        finish()
                    } else {
                        showConfirmDialog(form.id)
                    }
                }
            } catch (e: CancellationException) {
                // end without message
            } catch (e: Exception) {
                eventReporter.reportError("ebook upload failure", e)
                Toast.makeText(this@ImportBookActivity, uploadFailureMessage(e), Toast.LENGTH_LONG).show()
                // set-up retry action
                findViewById<Button>(R.id.retryButton).setOnClickListener {
                    uploadBook(contentUri, mimeType, fileName)
                }
                findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.loader).visibility = View.GONE
                findViewById<ProgressBar>(R.id.uploadingProgressBar).visibility = View.GONE
                (findViewById<ImageView>(R.id.loader).background as AnimationDrawable).stop()
            } finally {
                // Errors while deleting are swallowed by runCatching so they cannot replace the
                // upload's own outcome.
                temporaryFile?.let { file ->
                    withContext(Dispatchers.IO) {
                        runCatching { file.delete() }
                    }
                }
            }
        }
    }

    /**
     * HTTP 429 gets the "too many books" text; every other error, HTTP or not, gets the generic
     * upload error.
     */
    private fun uploadFailureMessage(error: Exception): CharSequence = when {
        error is HttpException && error.code() == 429 ->
            getString(R.string.too_many_books_uploaded)
        else -> getString(R.string.error_while_uploading)
    }

    /**
     * A null uri means the picker gave no document, which is reported as an upload error.
     */
    private fun handlePickedUri(contentUri: Uri?) {
        if (contentUri == null) {
            Toast.makeText(this, getString(R.string.error_while_uploading), Toast.LENGTH_SHORT).show()
            return
        }
        // Stays "Document" when the query returns no cursor, the display-name column is missing,
        // its value is null, or the query throws.
        var fileName = "Document"
        try {
            contentResolver.query(contentUri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    cursor.moveToFirst()
                    fileName = cursor.getString(nameIndex) ?: "Document"
                }
            }
        } catch (e: Exception) {
            eventReporter.reportError("get uploaded book filename failure", e)
        }
        // The resolver's MIME type may be null and is passed on as it is.
        val contentType = contentResolver.getType(contentUri)
        uploadBook(contentUri, contentType, fileName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code is ignored.
        if (requestCode == RequestCode.CHOOSE_UPLOADED_EBOOK.toRequestCode() && resultCode == Activity.RESULT_OK) {
            handlePickedUri(data?.data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_book)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        courseId = intent.getCourseId()
        findViewById<Button>(R.id.chooseButton).setOnClickListener {
            openFilePicker()
        }
        val richTextHelper = RichTextHelper(this)
        // The plain string is used with a course, and the markup version only without one.
        findViewById<TextView>(R.id.uploadIntroText).text = if (courseId != null) {
            getString(R.string.upload_book_course_intro)
        } else {
            getMarkupText(R.string.upload_book_intro, richTextHelper)
        }
        findViewById<TextView>(R.id.uploadRightsText).text = getMarkupText(R.string.upload_book_rights_info, richTextHelper)
        findViewById<TextView>(R.id.uploadFormatsText).text = getMarkupText(R.string.upload_book_formats_info, richTextHelper)
        // Only an incoming EPUB is kept for upload; when nobody is logged in, login is requested
        // and the upload waits for onResume.
        if (intent.type == "application/epub+zip") {
            pendingIntent = intent
            if (store.state.auth.id == null) {
                store.dispatch(AuthActions.RequestLogin(context = this))
            }
        }
    }

    /**
     * Runs after onCreate and again on return from login; pendingIntent is cleared once the upload
     * starts, so a shared file is uploaded only once.
     */
    override fun onResume() {
        super.onResume()
        pendingIntent?.data?.let { contentUri ->
            if (store.state.auth.id != null) {
                // A shared file has no display-name lookup, so the file name is null and the type
                // comes from the intent.
                uploadBook(contentUri, pendingIntent?.type, null)
                pendingIntent = null
            }
        }
    }

    companion object Launcher {
        /**
         * The course id is put on the intent only when non-null, so getCourseId in onCreate then
         * finds none.
         */
        fun start(context: Context, courseId: String? = null) {
            Intent(context, ImportBookActivity::class.java).apply {
                courseId
                        ?.let { putCourseId(it) }
            }.also(context::startActivity)
        }
    }
}
