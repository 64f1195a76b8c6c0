/*
 * Runs a screen that either creates a classroom or edits an existing course. It has name, level
 * and subject fields, a school picker that is live only in create mode, and pickers for a course
 * image and a cover image. onViewCreated wires the toolbar and views, then connects to the store.
 * Each state change then builds Props from the user's schools and the course for the argument
 * course id, and updateViews uses them to choose the school and fill the fields and images. The
 * chosen school id and any picked bitmaps stay in fields until the save menu item dispatches a
 * create request, or image uploads plus an update request, and then pops the back stack.
 */
package com.garvira.android.features.courses

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.getCreateClassroomMode
import com.garvira.android.extensions.getSchoolId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.more.activities.SchoolsListActivity
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.ImageRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.School
import com.garvira.android.ui.ImagePickerHandler
import com.garvira.android.ui.ImagePickerHandler.ImageSource
import com.garvira.android.ui.base.BaseFragment
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import app.core.AppHolder
import app.core.RequestCode

/**
 * A [BaseFragment] to create/edit a classroom.
 *
 */
class CreateClassroomFragment : BaseFragment() {

    /**
     * The classroom mode.
     *
     */
    enum class Mode {
        /**
         * Create makes the school button open the school list and dispatches a new-course request
         * on save. Edit hides the school views and sends uploads and an update for the course id
         * taken from the arguments.
         */
        Create,
        Edit,
    }

    /**
     * Props for [CreateClassroomFragment].
     *
     */
    data class Props(

        /**
         * The user schools.
         *
         */
        val schools: List<School>?,

        /**
         * The course.
         *
         */
        val course: Course?,

    ) {

        companion object {

            /**
             * Build [CreateClassroomFragment] props from an [AppState].
             *
             */
            fun fromState(state: AppState, courseId: String?): Props {
                // Reads the school ids listed under the signed-in user id and maps each one to its
                // School, dropping ids whose school is not loaded. For example, ids [a, b] with
                // only a loaded give [School a]. The list is null when the user has no entry.
                val schools: List<School>? = state
                    .users.schools[state.auth.id]
                    ?.mapNotNull(state.schools.schools::get)
                // A courseId that is null or missing from the courses map gives a null course,
                // which leaves updateViews with no fields to fill.
                val course: Course? = state
                    .courses.courses[courseId]
                return Props(schools, course)
            }

        }

    }

    /**
     * Shared by both picker buttons and by handleImageResult, which turns the returned Intent into
     * a bitmap.
     */
    private val imagePicker = ImagePickerHandler()

    /**
     * Latest props from the store, kept so updateSchoolButton can find school names; null until
     * the first connect callback.
     */
    private var props: Props? = null

    /**
     * Set from the arguments, from the school list result, or by updateViews. In create mode, save
     * does nothing while this is null.
     */
    private var schoolId: String? = null

    /**
     * Holds a picked course image only after an OK result that decoded to a bitmap. A null value
     * means no new image is sent on save.
     */
    private var imageBitmap: Bitmap? = null

    /**
     * Same rule as imageBitmap, but for the cover, which is sent as the cover on create or
     * uploaded as COURSE_COVER on edit.
     */
    private var coverBitmap: Bitmap? = null

    private fun getCourseId(): String? = arguments?.getCourseId()

    /**
     * With no arguments or no stored mode, the screen behaves as Create.
     */
    private fun getMode(): Mode = arguments?.getCreateClassroomMode() ?: Mode.Create

    private fun setupViews() {
        // All three fields use the Next IME action, so the keyboard moves from name to level to
        // subject.
        requireView().findViewById<FormField>(R.id.classroomName).configure(
                labelTextResId = R.string.label_classroom_name,
                inputHintResId = R.string.hint_classroom_name,
                action = FormField.ImeAction.Next,
        )
        requireView().findViewById<FormField>(R.id.level).configure(
                labelTextResId = R.string.label_classroom_level,
                inputHintResId = R.string.hint_classroom_level,
                action = FormField.ImeAction.Next,
        )
        requireView().findViewById<FormField>(R.id.field).configure(
                labelTextResId = R.string.label_classroom_subject,
                inputHintResId = R.string.hint_classroom_subject,
                action = FormField.ImeAction.Next,
        )
        when (getMode()) {
            Mode.Create -> {
                // The button lookup is nullable here, so a layout without the button just skips
                // the listener.
                requireView().findViewById<Button?>(R.id.school_button)?.setOnClickListener(
                        this::openSchoolPicker
                )
            }
            Mode.Edit -> {
                requireView().findViewById<TextView>(R.id.school).visibility = View.GONE
                requireView().findViewById<Button>(R.id.school_button).visibility = View.GONE
            }
        }
        requireView().findViewById<ImageButton>(R.id.cover_chooser).setOnClickListener(
                this::openCoverPicker
        )
        requireView().findViewById<ImageButton>(R.id.image_chooser).setOnClickListener(
                this::openImagePicker
        )
        // Shows a default cover until updateViews loads the course's own. Before layout the view
        // width is 0, so 300 px is requested instead.
        requireView().findViewById<ImageView>(R.id.classroomCover).let { view ->
            AppHolder.imageLoader()
                    .load(ImageUrls.withWidth(
                            url = "https://cdn.example/defaults/cover.jpg",
                            width = view.width.takeUnless { it == 0 } ?: 300))
                    .into(view)
        }
        // The default avatar is sized from the avatar dimension resource, because the view may not
        // be measured yet.
        requireView().findViewById<CircleImageView>(R.id.classroomImage).let { view ->
            AppHolder.imageLoader()
                    .load(ImageUrls.withWidth(
                            url = "https://cdn.example/defaults/avatar-reading-group.png",
                            width = resources.getDimensionPixelSize(R.dimen.avatar)))
                    .into(view)
        }
        // The save action reads "create" or "update" to match the mode.
        requireView().findViewById<Toolbar>(R.id.toolbar)
                ?.menu
                ?.findItem(R.id.save)?.also { menuItem ->
                    menuItem.title = getString(when (getMode()) {
                        Mode.Create -> R.string.button_create_classroom
                        Mode.Edit -> R.string.button_update_classroom
                    })
                }
        requireView().findViewById<Toolbar>(R.id.toolbar)?.title = getString(when (getMode()) {
            Mode.Create -> R.string.create_classroom_title
            Mode.Edit -> R.string.edit_course_title
        })
    }

    /**
     * The chosen school comes back in onActivityResult under the CHOOSE_SCHOOL request code.
     */
    private fun openSchoolPicker(@Suppress("UNUSED_PARAMETER") view: View) {
        SchoolsListActivity.launchForResult(this,
                requestCode = RequestCode.CHOOSE_SCHOOL.toRequestCode()
        )
    }

    /**
     * The image source dialog starts camera or gallery. Its results arrive under the
     * CREATE_COURSE_COVER request codes that handleImageResult checks.
     */
    private fun openCoverPicker(@Suppress("UNUSED_PARAMETER") view: View) {
        imagePicker.showImageSourceDialog(
                fragment = this,
                title = getString(R.string.change_course_cover),
                type = ImageSource.CREATE_COURSE_COVER,
        )
    }

    /**
     * Uses the CREATE_COURSE_IMAGE request codes, which handleImageResult routes to the round
     * classroom image.
     */
    private fun openImagePicker(@Suppress("UNUSED_PARAMETER") view: View) {
        imagePicker.showImageSourceDialog(
                fragment = this,
                title = getString(R.string.choose_course_image),
                type = ImageSource.CREATE_COURSE_IMAGE,
        )
    }

    /**
     * Needs a non-null, non-blank name of at least 4 characters. "abc" fails on length, while "
     * abcd" passes because its length counts the spaces. A failure also shows the name error
     * dialog, so callers only need to stop.
     */
    private fun isValidName(courseName: String?): Boolean {
        val valid = courseName != null &&
                !courseName.isBlank() &&
                courseName.length >= 4
        if (!valid) store.dispatch(FeedbackAction.ShowDialog(ShowDialogFactory))
        return valid
    }

    /**
     * Handles an image picker result; returns false when the request code is not an image request.
     *
     */
    private fun handleImageResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Without a context the result is not treated as an image result, so onActivityResult
        // hands it to super.
        val ctx = context ?: return false
        // Pairs the view the result belongs to with the bitmap decoded from the Intent. Decoding
        // happens whatever the result code is.
        val (view, bitmap) = if (requestCode == RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_IMAGE
                        .toRequestCode() ||
                requestCode == RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_IMAGE
                        .toRequestCode()
        ) {
            val v = requireView().findViewById<CircleImageView>(R.id.classroomImage)
            v to imagePicker.getBitmapFromResult(ctx, data).also {
                // Keeps the previous imageBitmap when the pick is cancelled or fails to decode, so
                // an earlier good pick is not lost.
                if (resultCode == Activity.RESULT_OK && it != null) imageBitmap = it
            }
        } else if (requestCode == RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_COVER
                        .toRequestCode() ||
                requestCode == RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_COVER
                        .toRequestCode()
        ) {
            requireView().findViewById<ImageView>(R.id.classroomCover) to imagePicker
                    .getBitmapFromResult(ctx, data)
                    .also { if (resultCode == Activity.RESULT_OK && it != null) coverBitmap = it }
        } else {
            // Any other request code is left for super.onActivityResult.
            return false
        }
        // The image request is consumed in every branch below. Only an OK result with a bitmap
        // changes the view, a cancel does nothing, and any other code shows an error toast.
        when (resultCode) {
            Activity.RESULT_OK -> {
                bitmap ?: return true
                view.setImageBitmap(bitmap)
            }
            Activity.RESULT_CANCELED -> {}
            else -> store.dispatch(FeedbackAction.ShowToast(getString(R.string.app_action_error)))
        }
        return true
    }

    /**
     * Every path through the save branch returns true. A failed check keeps the screen open, and
     * success closes it.
     */
    private fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.save -> {
                // The name is null if the field view or its text is missing, and isValidName then
                // rejects it.
                val name = requireView()
                        .findViewById<FormField?>(R.id.classroomName)
                        ?.input
                        ?.text
                        ?.toString()
                when (getMode()) {
                    Mode.Create -> {
                        if (isValidName(name)) {
                            // If no school is known yet, the click is consumed silently and
                            // nothing is dispatched.
                            val schoolId: String = schoolId ?: return true
                            // The image and cover may be null when nothing was picked. The field
                            // and level are sent as typed, even if empty.
                            store.dispatch(SchoolRequests.CreateCourse(
                                    schoolId = schoolId,
                                    name = name.toString(),
                                    image = imageBitmap,
                                    cover = coverBitmap,
                                    field = requireView().findViewById<FormField>(R.id.field)
                                            .input
                                            .text
                                            ?.toString(),
                                    level = requireView().findViewById<FormField>(R.id.level)
                                            .input
                                            .text
                                            ?.toString(),
                            ))
                        } else {
                            // The name dialog was already shown by isValidName, so the form stays
                            // as it is.
                            return true
                        }
                    }
                    Mode.Edit -> {
                        // Edit needs a course id from the arguments; without one nothing is sent.
                        val courseId = getCourseId() ?: return true
                        if (isValidName(name)) {
                            // Each picked bitmap is uploaded in its own request, apart from the
                            // attribute update, and without a success message.
                            imageBitmap?.also { bitmap ->
                                store.dispatch(ImageRequests.UploadImage(
                                        courseId,
                                        bitmap,
                                        ImageRequests.UploadImage.UploadImageType.COURSE_IMAGE,
                                        displayMessage = false,
                                ))
                            }
                            coverBitmap?.also { bitmap ->
                                store.dispatch(ImageRequests.UploadImage(
                                        courseId,
                                        bitmap,
                                        ImageRequests.UploadImage.UploadImageType.COURSE_COVER,
                                        displayMessage = false,
                                ))
                            }
                            // Only non-empty inputs are put in the map, so a blank field does not
                            // overwrite the course's stored value. For example, name "Algebra", an
                            // empty level and subject "Math" give {name=Algebra, subject=Math}.
                            val attributes = buildMap {
                                requireView()
                                        .findViewById<FormField>(R.id.classroomName)
                                        .input
                                        .text
                                        .toString()
                                        .let { if (it.isNotEmpty()) put("name", it) }
                                requireView()
                                        .findViewById<FormField>(R.id.level)
                                        .input
                                        .text
                                        .toString()
                                        .let { if (it.isNotEmpty()) put("level", it) }
                                requireView()
                                        .findViewById<FormField>(R.id.field)
                                        .input
                                        .text
                                        .toString()
                                        .let { if (it.isNotEmpty()) put("subject", it) }
                            }
                            if (attributes.isNotEmpty()) store.dispatch(CoursesRequests.UpdateCourse(
                                    courseId,
                                    attributes,
                            ))
                        } else {
                            return true
                        }
                    }
                }
                // Leaves the screen right after dispatching, without waiting for the requests to
                // finish.
                findNavController().popBackStack()
                true
            }
            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    private fun updateViews(props: Props, previousProps: Props?) {
        // In edit mode the school always follows the course. In create mode an id already set from
        // the arguments or the picker is kept, and otherwise the first of the user's schools is
        // used.
        setSchoolId(if (getMode() == Mode.Edit) props.course?.school?.id else
            schoolId ?: props.schools?.firstOrNull()?.id)
        // Runs even when the id did not change, because a newly loaded schools list may now supply
        // the button's name.
        updateSchoolButton()
        // Skips refilling the inputs when the course is unchanged, so unrelated state updates do
        // not wipe what the user typed.
        if (props.course == previousProps?.course) return
        val course = props.course ?: return
        // Puts the cursor at the end of the loaded name.
        requireView().findViewById<FormField>(R.id.classroomName).input.apply {
            setText(course.name)
            setSelection(course.name.length)
        }
        requireView().findViewById<FormField>(R.id.level)?.input?.setText(course.level)
        requireView().findViewById<FormField>(R.id.field)?.input?.setText(
                course.subject
        )
        // Reloads only when the cover URL differs from the previous props, which avoids a reload
        // on every state change.
        course.coverUrlOrDefault.also { imageUrl ->
            if (imageUrl != previousProps?.course?.coverUrlOrDefault) {
                AppHolder.imageLoader().also { imageLoader ->
                    requireView()
                            .findViewById<ImageView>(R.id.classroomCover)
                            .let { imageView ->
                                imageLoader.cancelRequest(imageView)
                                // The cancel stops any pending load, such as the default cover. A
                                // width can only be trusted once the view is laid out with a
                                // non-zero size and no layout is pending.
                                if (imageView.width > 0 &&
                                        imageView.height > 0 &&
                                        !imageView.isLayoutRequested
                                ) {
                                    AppHolder.imageLoader()
                                            .load(ImageUrls.withWidth(url = imageUrl,
                                                    width = imageView.width))
                                            .into(imageView)
                                } else {
                                    // Before layout, the load waits for the listener so the image
                                    // is requested at the real width, not 0.
                                    imageView.addOnLayoutChangeListener(CoverLayoutListener(
                                            imageUrl,
                                            this,
                                    ))
                                }
                            }
                }
            }
        }
        // Same flow as the cover, but for the round classroom image, using the avatar listener.
        course.imageUrlOrDefault.also { imageUrl ->
            if (imageUrl != previousProps?.course?.imageUrlOrDefault) {
                AppHolder.imageLoader().also { imageLoader ->
                    requireView()
                            .findViewById<CircleImageView>(R.id.classroomImage)
                            .let { imageView ->
                                imageLoader.cancelRequest(imageView)
                                if (imageView.width > 0 &&
                                        imageView.height > 0 &&
                                        !imageView.isLayoutRequested
                                ) {
                                    AppHolder.imageLoader()
                                            .load(ImageUrls.withWidth(url = imageUrl,
                                                    width = imageView.width))
                                            .into(imageView)
                                } else {
                                    imageView.addOnLayoutChangeListener(AvatarLayoutListener(
                                            imageUrl,
                                            this,
                                    ))
                                }
                            }
                }
            }
        }
    }

    /**
     * Only a real change refreshes the button, so repeated calls from updateViews cost nothing.
     */
    private fun setSchoolId(value: String?) {
        if (schoolId != value) {
            schoolId = value
            updateSchoolButton()
        }
    }

    /**
     * Shows the name of the matching school from the latest props. The text becomes null if the id
     * is not in the list yet, and the button is left alone while no id is set.
     */
    private fun updateSchoolButton() {
        val schoolId = schoolId ?: return
        view?.findViewById<Button>(R.id.school_button)?.also { button ->
            button.text = props?.schools?.firstOrNull { it.id == schoolId }?.name
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.CHOOSE_SCHOOL.toRequestCode()) {
            // The school list returns its chosen id as the Intent's data URI string. Cancelled
            // results keep the current school.
            if (resultCode == Activity.RESULT_OK) setSchoolId(data?.data?.toString())
        } else if (handleImageResult(requestCode, resultCode, data)) {
            // do nothing
        } else {
            // Reached only for request codes that are neither the school picker nor a handled
            // image request.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_create_classroom, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Asks for the user's schools on every start, but only when someone is signed in. The result
     * reaches Props through the store.
     */
    override fun onStart() {
        super.onStart()
        store.state.auth.id?.also { store.dispatch(UserRequests.FetchSchools(it)) }
    }

    /**
     * The argument school id is set before connect, so the first updateViews in create mode keeps
     * it instead of picking the first school.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setSchoolId(arguments?.getSchoolId())
        requireView().findViewById<Toolbar>(R.id.toolbar).also { toolbar ->
            toolbar.setToolbarBackNavigation(this)
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).also { toolbar ->
            toolbar.setOnMenuItemClickListener(this::onMenuItemClick)
        }
        setupViews()
        // Maps each store state to Props for the argument course id and stores them before
        // updateViews. updateSchoolButton reads this.props, so the order matters.
        connect(
                store,
                this,
                { state: AppState -> Props.fromState(state, getCourseId()) },
                { props: Props, previousProps: Props? ->
                    this.props = props
                    updateViews(props, previousProps)
                },
        )
    }

    /**
     * Passed to the ShowDialog action by isValidName, and builds a new name-error dialog each time
     * it is invoked.
     */
    object ShowDialogFactory : () -> DialogFragment {

        override fun invoke(): DialogFragment = AlertDialogFragment()

        class AlertDialogFragment : DialogFragment() {

            override fun onDestroyView() {
                super.onDestroyView()
            }

            // The OK button has no listener, so pressing it only dismisses the dialog.
            override fun setupAlertDialog(builder: AlertDialog.Builder) {
                builder.setMessage(R.string.create_classroom_name_error).setPositiveButton(R.string
                        .text_ok,
                        null
                )
            }

        }

    }

    /**
     * Helper to update the cover after the layout.
     *
     */
    private class CoverLayoutListener(
            private val url: String,
            private val fragment: CreateClassroomFragment,
    ) : View.OnLayoutChangeListener {

        /**
         * Removes itself first so the cover loads once, using the width the cover view has after
         * this layout pass.
         */
        override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
        ) {
            view.removeOnLayoutChangeListener(this)
            AppHolder.imageLoader().load(ImageUrls.withWidth(
                    url = url,
                    width = fragment.requireView().findViewById<ImageView>(R.id.classroomCover).width)).into(fragment.requireView().findViewById<ImageView>(R.id.classroomCover))
        }

    }

    /**
     * Helper to update the avatar after the layout.
     *
     */
    private class AvatarLayoutListener(
            private val url: String,
            private val fragment: CreateClassroomFragment,
    ) : View.OnLayoutChangeListener {

        /**
         * Removes itself first so the classroom image loads once, sized to the view's width after
         * layout.
         */
        override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
        ) {
            view.removeOnLayoutChangeListener(this)
            AppHolder.imageLoader().load(ImageUrls.withWidth(
                    url = url,
                    width = fragment.requireView().findViewById<CircleImageView>(R.id.classroomImage)
                            .width)).into(fragment.requireView().findViewById<CircleImageView>(R.id.classroomImage))
        }

    }

}
