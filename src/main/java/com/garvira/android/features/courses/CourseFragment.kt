/*
 * Shows one course as a screen with a header (cover, image, name, teachers, school), a toolbar
 * menu and a row of tabs. Props.create turns the AppState into permission flags for the course id
 * in the fragment arguments, and render applies those flags to the menu items, header views and
 * join button. The tab row is built separately from the same state through the tabHost provider,
 * which hands TabRendererProps to TabRenderer; that class chooses the tabs and creates one child
 * fragment per tab. Menu taps go to handleMenuItem, or to handleArchivedMenuItem for archived
 * courses, and both act by dispatching requests to the store. onStart fetches the course and marks
 * it as current, and onDestroy clears that selection again.
 */
package com.garvira.android.features.courses

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import app.binding.AppBarScreenBinding
import app.core.AppComponent
import app.core.AppHolder
import app.core.RichTextHelper
import app.feed.FeedFragment
import com.garvira.android.R
import analytics.courseMetadata
import com.garvira.android.extensions.createShimmerListener
import com.garvira.android.extensions.copyToClipboard
import com.garvira.android.extensions.finishShimmer
import com.garvira.android.extensions.format
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.getInitialCourseTab
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.putCourseId
import com.garvira.android.extensions.putSearchBookType
import com.garvira.android.extensions.setCourseId
import com.garvira.android.extensions.setInitialCourseTab
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.tint
import com.garvira.android.features.dictionary.DictionaryBookmarksListFragment
import com.garvira.android.features.group.activities.AddMembersActivity
import com.garvira.android.features.importBook.ImportBookActivity
import com.garvira.android.features.readingactivity.ReadingActivityFragment
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.actions.CourseActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.UIActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Features
import com.garvira.android.models.FeedType
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.User
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.HostActivity
import com.garvira.android.ui.ImagePickerHandler
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.garvira.android.ui.base.TabRenderer.TabType
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import app.image.ImageUrls
import app.markup.StringFormatter

class CourseFragment : StoreFragment<CourseFragment.Props>() {
    /**
     * Tab settings for one loaded course; buildTabRendererProps creates it only when the course is
     * in the state, and uses EmptyProps otherwise.
     */
    private data class TabRendererProps(
        val course: Course,
        val currentUserId: String?
    ) : TabRenderer.TabRendererProps, AppComponent {

        override fun onTabChanged(tabType: TabType) {
            // Every tab in tabTypes is a Tab, so this check fails with IllegalStateException only
            // if some other TabType reaches this method.
            check(tabType is Tab)
            // The analytics value is the readable label, not the enum name, and the course
            // metadata map is appended to it.
            eventReporter.logEvent(
                "Show Course Tab",
                mapOf("tab" to tabType.label) + course.courseMetadata()
            )
        }

        override fun createFragment(
            tabRenderer: TabRenderer,
            tabType: TabType
        ): BaseFragment {
            // The when must cover all eight Tab values; each child fragment receives only the
            // course id, wrapped in the source or mode type its screen expects.
            return when (tabType as Tab) {
                Tab.CLASSROOM -> FeedFragment.newInstance(FeedType.Course(course.id))
                Tab.ACTIVITY -> ReadingActivityFragment.newInstance(ReadingActivitySource.Course(course.id))
                Tab.BOOKS -> CourseBooksFragment.newInstance(course.id)
                Tab.STUDENTS -> CourseMembersFragment.create(course.id)
                Tab.DICTIONARY -> DictionaryBookmarksListFragment.newInstance(
                    DictionaryBookmarksListFragment.Mode.Course(course.id)
                )
                Tab.PENDING_INVITATIONS -> CourseJoinRequestsFragment.newInstance(course.id)
                Tab.STATISTICS -> CourseStatisticsFragment.create(course.id)
                Tab.DETAILED_ACTIVITY -> CourseStatsFragment.newInstance(course.id)
            }
        }

        override fun getTabTextResId(tabType: TabType): Int {
            return when (tabType as Tab) {
                Tab.CLASSROOM -> R.string.tab_classroom
                Tab.ACTIVITY -> R.string.tab_activity
                Tab.BOOKS -> R.string.tab_books
                Tab.STUDENTS -> R.string.tab_students
                Tab.DICTIONARY -> R.string.tab_dictionary
                Tab.PENDING_INVITATIONS -> R.string.tab_pending_invitations
                Tab.STATISTICS -> R.string.tab_statistics
                Tab.DETAILED_ACTIVITY -> R.string.tab_detailed_activity
            }
        }

        /**
         * The list is built anew on every read from the current course, and its order is the
         * display order. Example: a course with readerContextDeactivated = true, viewed by a
         * non-teacher, gives CLASSROOM, BOOKS, STUDENTS. A teacher of a course where the flag is
         * null gets all eight tabs, with DETAILED_ACTIVITY and PENDING_INVITATIONS last.
         */
        override val tabTypes: List<TabType>
            get() {
                val tabTypes = mutableListOf<TabType>().apply {
                    add(Tab.CLASSROOM)
                    // The test is != true, so a null flag counts as active and the tab is shown.
                    if (course.readerContextDeactivated != true) add(Tab.ACTIVITY)
                    add(Tab.BOOKS)
                    add(Tab.STUDENTS)
                    if (course.readerContextDeactivated != true) {
                        add(Tab.DICTIONARY)
                        add(Tab.STATISTICS)
                    }
                    // Only users whose id is in teacherIds get the two teacher tabs.
                    if (course.teacherIds.contains(currentUserId)) {
                        add(Tab.DETAILED_ACTIVITY)
                        add(Tab.PENDING_INVITATIONS)
                    }
                }
                return tabTypes
            }
    }

    enum class Tab : TabType {
        CLASSROOM,
        ACTIVITY,
        BOOKS,
        STUDENTS,
        DICTIONARY,
        PENDING_INVITATIONS,
        STATISTICS,
        DETAILED_ACTIVITY;

        /**
         * Used as the "tab" analytics value in onTabChanged; some labels differ from the constant
         * names, for example PENDING_INVITATIONS reports "Invitations".
         */
        val label: String
            get() = when (this) {
                CLASSROOM -> "Classroom"
                ACTIVITY -> "Activity"
                BOOKS -> "Books"
                STUDENTS -> "Students"
                DICTIONARY -> "Dictionary"
                PENDING_INVITATIONS -> "Invitations"
                STATISTICS -> "Statistics"
                DETAILED_ACTIVITY -> "Detailed Activity"
            }
    }

    /**
     * Snapshot of everything render needs; course and teachers are null until the course is
     * present in the state.
     */
    data class Props(
        val course: Course?,
        val teachers: List<User>?,
        val currentUserAccountType: AccountType?,
        val canEditClassroom: Boolean,
        val canImportEbook: Boolean,
        val canAddStudents: Boolean,
        val canSyncGoogleClassroom: Boolean,
        val canSyncMicrosoftClassroom: Boolean,
        val canArchive: Boolean
    ) {
        companion object {
            /**
             * Builds all the menu permissions from the course's own can.edit flag, its grantType
             * and the current user. Example: can.edit is true and grantType.slug is "google", the
             * user has a "google" connection, but isGoogleSignedIn is false. The result is
             * canSyncGoogleClassroom false, canEditClassroom false (grantType is not null) and
             * canAddStudents false.
             */
            fun create(state: AppState, courseId: String, isGoogleSignedIn: Boolean): Props {
                val course = state.courses.courses[courseId]

                val teacherIds = course?.teacherIds
                val teachers = if (course != null && teacherIds != null) {
                    // Teachers not yet in the users store are dropped, so the list can be shorter
                    // than teacherIds or even empty.
                    teacherIds.mapNotNull { state.users.objects[it] }
                } else {
                    null
                }

                val accountType = state.currentUser?.accountType

                // A missing course or missing can object gives false, which switches off every
                // flag that depends on editing.
                val canEdit = course?.can?.edit == true
                // Courses linked through a grant type cannot be edited here, even when can.edit is
                // true.
                val canEditClassroom = canEdit && course?.grantType == null
                        && hasFeature(state.currentUser, Features.CREATE_COURSE)
                val canAddStudents = canEdit && course?.kind == Course.Kind.PREMIUM
                        && course?.grantType == null

                val canImportEbook = canEdit && state.currentUser?.accountType == AccountType.TEACHER
                val connections = state.currentUser?.connections ?: emptyList()
                // Google sync needs all four conditions; Microsoft sync below has no sign-in
                // condition.
                val canSyncGoogleClassroom = canEdit && isGoogleSignedIn
                        && connections.contains("google")
                        && course?.grantType?.slug == "google"
                val canSyncMicrosoftClassroom = canEdit
                        && connections.contains("microsoft")
                        && course?.grantType?.slug == "microsoft"

                // Archiving depends only on being listed as a teacher, not on can.edit.
                val canArchive = course?.teacherIds?.contains(state.currentUser?.id) == true

                return Props(
                    course, teachers, accountType,
                    canEditClassroom, canImportEbook, canAddStudents,
                    canSyncGoogleClassroom, canSyncMicrosoftClassroom,
                    canArchive
                )
            }
        }
    }

    companion object {
        /**
         * Builds the fragment arguments. initialTab is optional; when the arguments hold no tab,
         * defaultTabType falls back to CLASSROOM.
         */
        fun createArgs(courseId: String, initialTab: Tab? = null): Bundle {
            return Bundle().apply {
                setCourseId(courseId)
                setInitialCourseTab(initialTab)
            }
        }
    }

    /**
     * Read again from the arguments on each access; it throws IllegalStateException when the
     * fragment was created without a course id.
     */
    private val courseId: String
        get() = checkNotNull(arguments?.getCourseId())

    /**
     * Lazy, because courseId needs the arguments, which are not available while the fragment is
     * being constructed.
     */
    private val presenter: ImagePickerHandler by lazy { ImagePickerHandler(courseId) }

    /**
     * Connects TabRenderer to this fragment: child tab fragments go into R.id.tab_container
     * through childFragmentManager.
     */
    private val tabHost by lazy {
        object : TabRenderer.TabRendererProvider {
            override val fragmentManager: FragmentManager
                get() = childFragmentManager

            override val tabLayout: TabLayout
                get() = binding?.tabs ?: throw IllegalStateException()

            override val containerId: Int
                get() = R.id.tab_container

            /**
             * Returns EmptyProps until the course is loaded, so no tabs are built for a course
             * that is not in the state yet.
             */
            override fun buildTabRendererProps(state: AppState): TabRenderer.TabRendererProps {
                val course = state.courses.courses[courseId]
                return if (course == null) {
                    TabRenderer.EmptyProps
                } else {
                    TabRendererProps(course, state.auth.id)
                }
            }

            override val defaultTabType: TabType
                get() = arguments?.getInitialCourseTab() ?: Tab.CLASSROOM

            override val appBarLayout: AppBarLayout
                get() = binding?.appBar ?: throw IllegalStateException()
        }
    }

    override val transitionCallback: TabRenderer.TabRendererProvider
        get() = tabHost

    private var binding: AppBarScreenBinding? = null

    /**
     * Set in onStart and read by mapStateToProps, so props mapped before the first onStart treat
     * Google as signed out.
     */
    private var googleSignedIn = false

    private fun addBookToCourse() {
        val intent = Intent(requireContext(), UserAddBookActivity::class.java).apply {
            putCourseId(courseId)
            putSearchBookType(UserAddBookActivity.AddBookType.COURSE_BOOK)
        }
        startActivity(intent)
    }

    /**
     * Returns true when the item is handled here and false for unknown ids, so the toolbar can
     * pass those on. All actions use the props captured by the render that installed the listener.
     */
    private fun handleMenuItem(item: MenuItem, props: Props): Boolean {
        when (item.itemId) {
            R.id.edit_course -> {
                context?.openCreateClassroom(CreateClassroomFragment.Mode.Edit, courseId = courseId)
            }

            R.id.add_book -> addBookToCourse()

            R.id.import_book -> {
                context?.let { ImportBookActivity.start(it, courseId) }
            }

            R.id.add_members -> {
                props.course?.let { course ->
                    AddMembersActivity.start(
                        requireContext(),
                        courseId = course.id,
                        accountId = course.school?.id
                    )
                }
            }

            R.id.invite_code -> {
                // The invite item is visible only while the student code is non-null (see render),
                // so this check fails only if the item is tapped without a code.
                val studentCode = checkNotNull(props.course?.codes?.student)
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.student_code_title, studentCode))
                    .setMessage(R.string.student_code_message)
                    .setNeutralButton(R.string.copy_code) { _, _ ->
                        context?.copyToClipboard(studentCode)
                        // Copies the code, then confirms it with a toast through the store.
                        store.dispatch(
                            FeedbackAction.ShowToast(
                                textResId = R.string.code_copied
                            )
                        )
                    }
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }

            R.id.archive_course -> {
                val course = props.course
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.archive_course_title))
                    .setMessage(getString(R.string.archive_course_message, course?.name))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.archive) { _, _ ->
                        if (props.course?.id != null) {
                            store.dispatch(
                                CoursesRequests.UpdateCourse(
                                    courseId,
                                    mapOf("archived" to true)
                                )
                            )
                        }
                    }
                    .show()
            }

            R.id.sync_google_classroom -> {
                // The item is visible only for Google-granted courses. The click is still reported
                // as handled here even when nothing is sent, and the slug check makes the non-null
                // assertions on the next line safe.
                if (props.course?.grantType?.slug != "google") {
                    return true
                }
                val grantType = props.course!!.grantType!!
                val action = CoursesRequests.SyncGrantedCourse(
                    CoursesRequests.SyncGrantedCourse.Mode.SYNC,
                    grantType.slug,
                    grantType.id
                )
                store.dispatch(action)
            }

            R.id.sync_microsoft_classroom -> {
                if (props.course?.grantType?.slug != "microsoft") {
                    return true
                }
                val grantType = props.course!!.grantType!!
                val action = CoursesRequests.SyncGrantedCourse(
                    CoursesRequests.SyncGrantedCourse.Mode.SYNC,
                    grantType.slug,
                    grantType.id
                )
                store.dispatch(action)
            }

            // Deletion goes through the shared confirmation dialog, and nothing happens when the
            // course is not loaded.
            R.id.delete_course -> {
                props.course?.let { confirmDeleteCourse(it) }
            }

            else -> return false
        }
        return true
    }

    /**
     * Menu handling for archived courses: edit, add-book, import, invite and add-member taps are
     * blocked with a snackbar instead of running.
     */
    private fun handleArchivedMenuItem(item: MenuItem, props: Props): Boolean {
        when (item.itemId) {
            R.id.edit_course, R.id.add_book, R.id.import_book, R.id.invite_code, R.id.add_members -> {
                // A null hasSubscription counts as no subscription, so the snackbar text chosen is
                // the one without a subscription.
                val canManageSubscription = props.course?.hasSubscription == true
                store.dispatch(
                    FeedbackAction.ShowSnackbar(
                        if (canManageSubscription) {
                            R.string.archived_course_with_subscription
                        } else {
                            R.string.archived_course_without_subscription
                        }
                    )
                )
            }

            R.id.unarchive_course -> {
                val course = props.course
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.unarchive_course_title))
                    .setMessage(getString(R.string.unarchive_course_message, course?.name))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.unarchive) { _, _ ->
                        props.course?.id?.let { id ->
                            store.dispatch(
                                CoursesRequests.UpdateCourse(
                                    id,
                                    mapOf("archived" to false)
                                )
                            )
                        }
                    }
                    .show()
            }

            R.id.delete_course -> {
                props.course?.let { confirmDeleteCourse(it) }
            }

            else -> return false
        }
        return true
    }

    /**
     * Shared by both menu handlers. After the delete request is dispatched, the screen is left
     * right away through the activity's back handling.
     */
    private fun confirmDeleteCourse(course: Course) {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.delete_course_title, course.name))
            .setMessage(R.string.delete_course_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                store.dispatch(CoursesRequests.DeleteCourse(course.id))
                activity?.onBackPressed()
            }
            .show()
    }

    /**
     * The current Google sign-in state is passed in because Props.create cannot read it from
     * AppState.
     */
    override fun mapStateToProps(state: AppState) =
        Props.create(state, courseId, googleSignedIn)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The presenter gets image picker results first and consumes them; all other results go to
        // the superclass.
        if (presenter.handleImagePickerResult(context, requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = AppBarScreenBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroy() {
        // Clear the current course unless the host activity is still alive
        if (store.state.ui.currentCourseId == courseId &&
            (activity as? HostActivity)?.isFinishing != false
        ) {
            store.dispatch(UIActions.SetCurrentCourse(null))
        }
        // Time range, selected student and selected form are always reset, so the next course
        // screen starts without the old filters.
        store.dispatch(CourseActions.UpdateTimeRange(null, null))
        store.dispatch(CourseActions.SetSelectedStudentId(null))
        store.dispatch(CourseActions.SetSelectedFormId(null))
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Released here so no views are held after destruction; render and the tabHost getters
        // check for a null binding.
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Refreshed before the dispatches, so props mapped after them use the current sign-in
        // state.
        googleSignedIn = googleSignInProxy.isSignedIn(requireContext())
        // Teachers and students are fetched with the course; the teachers fill the footer, through
        // Props.teachers.
        store.dispatch(CoursesRequests.Fetch(courseId, fetchTeachers = true, fetchStudents = true))
        store.dispatch(UIActions.SetCurrentCourse(courseId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.toolbar?.setToolbarBackNavigation(this)
        // Lets links inside the teacher footer text respond to taps.
        binding?.footerText?.movementMethod = LinkMovementMethod()
    }

    /**
     * previous holds the props from the last render, or null on the first one. The image loads
     * compare against it so only changed URLs are loaded again.
     */
    override fun render(props: Props, previous: Props?) {
        // Renders are ignored while there is no view.
        val binding = binding ?: return

        val course = props.course
        // The listener is set again on every render so the handlers always see the latest props.
        // The archived flag is checked at tap time on those props.
        binding.toolbar.setOnMenuItemClickListener { item ->
            val isArchived = props.course?.archived == true
            if (isArchived) {
                handleArchivedMenuItem(item, props)
            } else {
                handleMenuItem(item, props)
            }
        }

        val editItem = binding.toolbar.menu.findItem(R.id.edit_course)
        val addBookItem = binding.toolbar.menu.findItem(R.id.add_book)
        val importBookItem = binding.toolbar.menu.findItem(R.id.import_book)
        val addStudentsItem = binding.toolbar.menu.findItem(R.id.add_members)
        val copyInviteCodeItem = binding.toolbar.menu.findItem(R.id.invite_code)
        val syncGoogleClassroomItem = binding.toolbar.menu.findItem(R.id.sync_google_classroom)
        val syncMicrosoftClassroomItem = binding.toolbar.menu.findItem(R.id.sync_microsoft_classroom)
        val deleteCourseItem = binding.toolbar.menu.findItem(R.id.delete_course)
        val archiveCourseItem = binding.toolbar.menu.findItem(R.id.archive_course)
        val unarchiveCourseItem = binding.toolbar.menu.findItem(R.id.unarchive_course)

        // Item visibility is set before the null-course return below, so while loading, every
        // flag-based item is hidden because the flags are false without a course.
        editItem.isVisible = props.canEditClassroom
        addBookItem.isVisible = (course?.can?.edit == true)
        importBookItem.isVisible = props.canImportEbook
        addStudentsItem.isVisible = props.canAddStudents
        copyInviteCodeItem.isVisible = course?.codes?.student != null
        syncGoogleClassroomItem.isVisible = props.canSyncGoogleClassroom
        syncMicrosoftClassroomItem.isVisible = props.canSyncMicrosoftClassroom
        deleteCourseItem.isVisible = props.canEditClassroom
        // For archived courses the edit icon stays visible if allowed but is shown in the inactive
        // tint; tapping it shows the archived snackbar. Archive and unarchive are never visible
        // together.
        if (course?.archived == true) {
            editItem.icon?.tint(
                ContextCompat.getColor(
                    binding.toolbar.context,
                    R.color.inactive
                )
            )
            archiveCourseItem.isVisible = false
            unarchiveCourseItem.isVisible = props.canArchive
        } else {
            editItem.icon?.tint(
                ContextCompat.getColor(
                    binding.toolbar.context,
                    R.color.toolbar_icon
                )
            )
            archiveCourseItem.isVisible = props.canArchive
            unarchiveCourseItem.isVisible = false
        }

        // While the course is not loaded, the header shimmers run and any pending image loads are
        // cancelled. The early return leaves the title, footer and buttons as they were.
        if (course == null) {
            binding.courseCoverShimmer.startShimmer()
            AppHolder.imageLoader.cancelRequest(binding.courseCover)
            binding.courseImageShimmer.startShimmer()
            AppHolder.imageLoader.cancelRequest(binding.courseImage)
            binding.courseNameShimmer.startShimmer()
            return
        }

        binding.toolbar.title = course.name

        binding.courseNameShimmer.visibility = View.GONE
        binding.courseNameShimmer.finishShimmer()

        binding.subtitleText.text = course.name

        val coverUrl = course.coverUrlOrDefault
        // Compared with the previous render so the cover is reloaded only when its URL changes; on
        // the first render previous is null, so it always loads.
        if (coverUrl != previous?.course?.coverUrlOrDefault) {
            AppHolder.imageLoader.cancelRequest(binding.courseCover)
            // Clears the old cover while the new one loads behind the shimmer.
            binding.courseCover.setImageResource(0)

            binding.courseCoverShimmer.startShimmer()

            // The width must be measured before the URL is built, so the load waits for layout
            // when the view has no size yet.
            binding.courseCover.onLayoutOrNow {
                val url = ImageUrls.withWidth(coverUrl, binding.courseCover.width)
                AppHolder.imageLoader.load(url)
                    .into(binding.courseCover, binding.courseCoverShimmer.createShimmerListener())
            }
        }

        val imageUrl = course.imageUrlOrDefault
        if (imageUrl != previous?.course?.imageUrlOrDefault) {

            AppHolder.imageLoader.cancelRequest(binding.courseImage)
            // The course image is filled with the inactive colour while loading, unlike the cover,
            // which is emptied.
            binding.courseImage.setImageResource(R.color.inactive)

            binding.courseImageShimmer.startShimmer()

            binding.courseImage.onLayoutOrNow {
                val url = ImageUrls.withWidth(imageUrl, binding.courseImage.width)
                AppHolder.imageLoader.load(url)
                    .into(binding.courseImage, binding.courseImageShimmer.createShimmerListener())
            }
        }
        // Both change buttons get their picker listeners whenever the course is editable, but they
        // are shown only while it is not archived.
        if (course.can?.edit == true) {
            binding.changeCover.setOnClickListener {
                val title = getString(R.string.change_course_cover)
                presenter.showImageSourceDialog(
                    fragment = this,
                    title = title,
                    type = ImagePickerHandler.ImageSource.COURSE_COVER
                )
            }
            binding.changeCover.isVisible = !course.archived

            binding.changePhoto.setOnClickListener {
                val title = getString(R.string.choose_course_image)
                presenter.showImageSourceDialog(
                    fragment = this,
                    title = title,
                    type = ImagePickerHandler.ImageSource.COURSE_IMAGE
                )
            }
            binding.changePhoto.isVisible = !course.archived
        } else {
            // Listeners are removed as well as the views hidden, so a course that loses edit
            // rights cannot open the picker.
            binding.changeCover.setOnClickListener(null)
            binding.changeCover.visibility = View.GONE

            binding.changePhoto.setOnClickListener(null)
            binding.changePhoto.visibility = View.GONE
        }

        // The footer appears only when at least one teacher has been resolved from the users
        // store.
        if (!props.teachers.isNullOrEmpty()) {
            binding.footerText.text = requireContext().format(props.teachers)
            binding.footerText.visibility = View.VISIBLE
        } else {
            binding.footerText.visibility = View.GONE
        }

        // Cleared first so a listener from an earlier render does not stay on a course without a
        // school id.
        binding.countText.setOnClickListener(null)
        if (course.school != null) {
            // The school name is added to the course_school string resource, and tapping the text
            // opens the school when it has an id.
            binding.countText.text = StringFormatter.format(
                requireContext(),
                R.string.course_school,
                RichTextHelper(requireContext()),
                course.school?.name
            )
            course.school?.id?.let { schoolId ->
                binding.countText.setOnClickListener {
                    context?.openSchool(schoolId)
                }
            }
        } else {
            binding.countText.visibility = View.GONE
        }

        // The join button exists only for student accounts that are not yet members. Any other
        // account type hides it.
        if (props.currentUserAccountType == AccountType.STUDENT) {
            if (course.me?.member == true) {
                binding.actionButton.setOnClickListener(null)
                binding.actionButton.visibility = View.GONE
            } else {
                // Captured at render time: with a pending request id the button cancels that
                // request, otherwise it sends a new join request.
                val requestId = course.me?.request
                binding.actionButton.text =
                    getString(if (requestId != null) R.string.cancel_join_request else R.string.request_to_join)
                binding.actionButton.setOnClickListener {
                    if (requestId != null) {
                        store.dispatch(
                            CoursesRequests.DeleteCourseRequest(
                                courseId,
                                requestId
                            )
                        )
                    } else {
                        store.dispatch(CoursesRequests.SendRequestToJoinCourse(courseId))
                    }
                }
                binding.actionButton.visibility = View.VISIBLE
            }
        } else {
            binding.actionButton.setOnClickListener(null)
            binding.actionButton.visibility = View.GONE
        }

        // The banner shows for archived courses. The no-subscription text needs hasSubscription to
        // be exactly false and a teacher account; a null value uses the general text.
        binding.courseHasBeenArchivedAlert.isVisible = course.archived
        binding.courseHasBeenArchivedAlert.setText(
            if (course.hasSubscription == false &&
                props.currentUserAccountType == AccountType.TEACHER
            ) {
                R.string.course_archived_no_subscription
            } else {
                R.string.course_archived
            }
        )
    }
}

// Runs the action now if the view already has a size, otherwise after its next layout
private inline fun View.onLayoutOrNow(crossinline action: () -> Unit) {
    // The action runs now only if the view has a non-zero size and no layout is pending, so any
    // width read inside it is final.
    if (width > 0 && height > 0 && !isLayoutRequested) {
        action()
    } else {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Removed before running, so the action runs at most once even though layout
                // changes can happen many times.
                view.removeOnLayoutChangeListener(this)
                action()
            }
        })
    }
}
