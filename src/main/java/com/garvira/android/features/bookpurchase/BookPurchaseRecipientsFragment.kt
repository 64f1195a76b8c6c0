/*
 * A recipient picker for a book purchase: teachers in the education configuration choose
 * themselves and/or students drawn from paged lists of courses, while everyone else is sent
 * straight on to the add-card step. Selection lives in a course epoxy controller as a map of
 * selected courses plus a set of deselected students, and the recipient set is the union of those
 * courses' students minus the deselected ones. Checkbox changes call invalidateStore, and render
 * rebuilds the recipient set from the checkboxes and the controller, then sets the quantity field
 * and the buy button. The controller must exist, which only happens once the classes checkbox has
 * been checked, before any student can count as a recipient.
 */
package com.garvira.android.features.bookpurchase

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.R
import com.garvira.android.components.AvatarItemData
import com.garvira.android.components.CheckBoxCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.FormLicence
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.User
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedSourceFactory
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.toSortKey
import app.core.AppConfig
import app.core.PrivacyLevel

class BookPurchaseRecipientsFragment :
    StoreFragment<BookPurchaseRecipientsFragment.Props>(R.layout.fragment_book_purchase_recipients) {

    /**
     * Selection is not part of these props, so render reads it from the checkboxes and the
     * controller each time it runs.
     */
    data class Props(
        val currentUserId: String?,
        val formLicence: FormLicence?
    )

    companion object {
        /**
         * Used both for the fetch in onViewCreated and for the user controller's data source and
         * state lookup; the lookup only finds the fetched list if the sorts match.
         */
        private val defaultSort = Course.Sort.Name

        /**
         * Stores the params in the bundle that the params getter reads back.
         */
        fun createArguments(params: BookPurchaseParams) = Bundle().apply {
            setBookPurchaseParams(params)
        }
    }

    /**
     * Pages course IDs and builds one group per course: a course checkbox, followed by student
     * checkboxes while that course is selected. Subclasses supply only the data source and the
     * state lookup.
     */
    private abstract class BaseCoursesEpoxyController(
        owner: LifecycleOwner,
        private val getContext: () -> Context?,
        private val onSelectionChanged: () -> Unit
    ) : BaseConnectedPagedEpoxyController<BaseCoursesEpoxyController.Props, String>(owner) {
        data class Props(
            val courses: Map<String, Course?>,
            val students: Map<String, User?>,
            val hasMoreCourses: Boolean
        )

        /**
         * Students are chosen by selecting whole courses and subtracting deselected ids. For
         * example, with course A {s1,s2,s3} selected and s2 deselected, the recipients are
         * {s1,s3}.
         */
        private var selectedCourses: Map<String, Course> = mapOf()
        private var deselectedStudentIds: Set<String> = setOf()

        private fun buildCourseCheckboxCell(course: Course?): EpoxyModel<*> {
            /**
             * Zero when the course is not loaded or has no student list; it feeds both the plural
             * text and the enable rule.
             */
            val studentCount = course?.studentIds?.size ?: 0
            /**
             * The placeholder text stands in until the course object is in the state.
             */
            val text = if (course != null) {
                getContext()?.getString(
                    R.string.course_select_dropdown_item,
                    course.name,
                    getContext()?.resources?.getQuantityString(
                        R.plurals.student_count,
                        studentCount,
                        studentCount
                    )
                )
            } else {
                "…"
            }
            val item = AvatarItemData(
                text = text,
                avatarUrl = course?.imageUrlOrDefault,
                drawableEndTintResId = if (course?.archived == true) {
                    R.drawable.ic_archived
                } else {
                    0
                },
                textResId = R.color.text_primary,
                isChecked = course != null && selectedCourses.keys.contains(course.id) &&
                    course.studentIds.orEmpty().minus(deselectedStudentIds).isNotEmpty(),
                isEnabled = course?.let {
                    (
                        it.school?.id == null ||
                            getSelectedSchoolId() == null ||
                            it.school?.id == getSelectedSchoolId()
                        ) &&
                        !it.archived && studentCount >= 1
                } ?: false
            ).apply {
                // Checking a course clears any earlier deselections of its students, so all of
                // them count again. Unchecking drops the course but keeps the deselected ids.
                checkedListener =
                    { isChecked ->
                        check(course != null)
                        if (isChecked) {
                            selectedCourses += course.id to course
                            deselectedStudentIds -= course.studentIds.orEmpty()
                        } else {
                            selectedCourses -= course.id
                        }
                        requestForcedModelBuild()
                        onSelectionChanged()
                    }
            }

            return CheckBoxCell(item)
        }

        private fun buildStudentCheckboxCell(
            student: User?,
            course: Course
        ): EpoxyModel<*> {
            val text = student?.name?.toString() ?: "…"
            val item = AvatarItemData(
                text = text,
                avatarUrl = student?.image,
                insetStartResId = R.dimen.student_cell_inset,
                isChecked = student != null && !deselectedStudentIds.contains(student.id) &&
                    selectedCourses.keys.contains(course.id),
                isEnabled = student != null
            ).apply {
                checkedListener =
                    { isChecked ->
                        check(student != null)
                        deselectedStudentIds =
                            if (isChecked) {
                                deselectedStudentIds - student.id
                            } else {
                                deselectedStudentIds + student.id
                            }

                        requestForcedModelBuild()
                        onSelectionChanged()
                    }
            }

            return CheckBoxCell(item)
        }

        fun getSelectedSchoolId(): String? {
            // The first course in insertion order decides the school. The result is null when
            // nothing is selected or that course has no school, which leaves every course's school
            // check open.
            return selectedCourses.values.firstOrNull()?.school?.id
        }

        fun getSelectedCourseCount(): Int {
            return selectedCourses.size
        }

        fun getSelectedStudentIds(): Set<String> {
            // Students shared by several selected courses are counted once. For example, A {s1,s2}
            // plus B {s2,s4}, with s4 deselected, gives {s1,s2}.
            return selectedCourses.values.flatMap { it.studentIds.orEmpty() }
                .toSet() - deselectedStudentIds
        }

        override fun addFooterModels(id: Int) {
            // The loading footer stays at the end of the list while more course pages are
            // expected.
            if (props.hasMoreCourses) {
                LoadingCell(heightResId = R.dimen.loading_cell_height).addTo(this)
            }
            super.addFooterModels(id)
        }

        override fun mapStateToProps(state: AppState): Props {
            // Courses map to null when the ID is paged in but the object is not loaded yet;
            // student ids are deduplicated before lookup.
            val data = mapStateToCourseIDs(state)
            val courses =
                data?.items?.associateWith {
                    state.courses.courses[it]
                }.orEmpty()
            val studentIds =
                data?.items?.flatMap {
                    state.courses.courses[it]?.studentIds.orEmpty()
                }.orEmpty().distinct()
            return Props(
                courses = courses,
                students = studentIds.associateWith {
                    state.users.objects[it]
                },
                // Without loaded data yet, keep showing the loading footer
                hasMoreCourses = data?.let {
                    it.totalCount?.hasMoreThan(it.items?.size ?: 0) == true
                } ?: true
            )
        }

        /**
         * Prunes the selection whenever the props change: it keeps only courses still present,
         * loaded and not archived, and only deselections of students in non-archived courses.
         */
        override fun onPropsChanged(props: Props, previous: Props?) {
            super.onPropsChanged(props, previous)
            // This snapshot must be taken before the pruning below, so the callback fires only
            // when the effective recipient set actually changed.
            val selectedStudentIds = getSelectedStudentIds()
            selectedCourses = props.courses.filter {
                selectedCourses.keys.contains(it.key) && it.value?.archived != true
            }.filterNonNullValues()
            deselectedStudentIds = deselectedStudentIds.intersect(
                props.courses.values
                    .filter { it?.archived != true }
                    .flatMap { it?.studentIds.orEmpty() }
            )
            if (selectedStudentIds != getSelectedStudentIds()) {
                onSelectionChanged()
            }
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // Course IDs must be non-null; requireNotNull throws IllegalArgumentException for a
            // null item.
            val courseId = requireNotNull(item)
            val course = props.courses[courseId]

            val models = mutableListOf<EpoxyModel<*>>().apply {
                this.add(
                    buildCourseCheckboxCell(course)
                )

                if (course != null && selectedCourses.keys.contains(courseId)) {
                    val studentIds = course.studentIds.orEmpty()
                    if (studentIds.isNotEmpty()) {
                        // Students are sorted by the sort key of their name. Unloaded students get
                        // an empty key and therefore sort first.
                        val students = studentIds.map { props.students[it] }.sortedWith(
                            { a, b ->
                                (a?.name?.toString()?.toSortKey() ?: "")
                                    .compareTo(
                                        b?.name?.toString()?.toSortKey()
                                            ?: ""
                                    )
                            }
                        )
                        students.forEach { student ->
                            this.add(buildStudentCheckboxCell(student, course))
                        }
                    }
                }
            }

            return EpoxyModelGroup(R.layout.epoxy_group, models).apply {
                // The ID combines the course ID with the current position.
                id(courseId, currentPosition.toLong())
            }
        }

        /**
         * Returns null until the course IDs for this owner are in the state.
         */
        protected abstract fun mapStateToCourseIDs(state: AppState): PagedData<String>?
    }

    private class UserCoursesEpoxyController(
        owner: LifecycleOwner,
        val userId: String,
        getContext: () -> Context?,
        onSelectionChanged: () -> Unit
    ) : BaseCoursesEpoxyController(owner, getContext, onSelectionChanged) {

        override fun buildDataSourceFactory(): PagedSourceFactory<String> {
            // The sort passed here must match the one used in mapStateToCourseIDs below.
            return DataSources.userCourses(owner, userId, defaultSort, true)
        }

        override fun mapStateToCourseIDs(state: AppState): PagedData<String>? {
            return state.users.sortedCourses[userId]?.get(defaultSort)
        }
    }

    private class SchoolCoursesEpoxyController(
        owner: LifecycleOwner,
        val schoolId: String,
        getContext: () -> Context?,
        onSelectionChanged: () -> Unit
    ) : BaseCoursesEpoxyController(owner, getContext, onSelectionChanged) {

        override fun buildDataSourceFactory(): PagedSourceFactory<String> {
            return DataSources.classrooms(owner, schoolId, true)
        }

        override fun mapStateToCourseIDs(state: AppState): PagedData<String>? {
            // Classrooms have no paged total of their own, so the known classroom count is wrapped
            // as an exact count. A missing count hides the footer once the list exists.
            return state.schools.classrooms[schoolId]?.let {
                PagedData(
                    it,
                    state.schools.classroomCounts[schoolId]?.let { count ->
                        RelativeCount.eq(count)
                    }
                )
            }
        }
    }

    /**
     * Kept across view recreation and reused by setupCoursesController, so the selection survives
     * when the classes box is toggled.
     */
    private var epoxyController: BaseCoursesEpoxyController? = null

    /**
     * Throws IllegalStateException when the arguments carry no purchase params.
     */
    private val params: BookPurchaseParams
        get() = checkNotNull(arguments?.getBookPurchaseParams())

    /**
     * Self is added only when the user id is known and the box is checked. Students are added only
     * while the classes box is checked and a controller exists. Because the result is a set, a
     * user who is also a selected student is counted once.
     */
    private fun getRecipientIds(currentUserId: String?, view: View): Set<String> {
        val recipients = mutableSetOf<String>()
        view.apply {
            if (currentUserId != null && findViewById<CheckBox>(
                    R.id.gift_to_me_btn
                ).isChecked
            ) {
                recipients += currentUserId
            }
            if (findViewById<CheckBox>(
                    R.id.gift_to_classes_btn
                ).isChecked
            ) {
                epoxyController?.apply {
                    recipients += getSelectedStudentIds()
                }
            }
        }
        return recipients
    }

    override fun mapStateToProps(state: AppState): Props {
        val form = state.forms.objects[params.formId]
        return Props(
            currentUserId = state.auth.id,
            formLicence = form?.licence
        )
    }

    private fun refreshRecipients() {
        invalidateStore()
    }

    private fun setupCoursesController(
        view: View,
        isChecked: Boolean,
        purchaser: String,
        id: String
    ) {
        if (isChecked) {
            // A local function, so the controller always reads the fragment's current context,
            // which is null once the fragment is detached.
            fun getContext(): Context? = this.context
            // An existing controller is reused when the kind and id match, so earlier choices are
            // kept; otherwise a new, empty one is made. Unknown purchaser kinds leave no
            // controller, and students cannot be added.
            epoxyController = when (purchaser) {
                "user" -> {
                    epoxyController?.takeIf {
                        it is UserCoursesEpoxyController && it.userId == id
                    } ?: UserCoursesEpoxyController(
                        this,
                        getContext = ::getContext,
                        onSelectionChanged = { invalidateStore() },
                        userId = id
                    )
                }

                "school" -> {
                    epoxyController?.takeIf {
                        it is SchoolCoursesEpoxyController && it.schoolId == id
                    } ?: SchoolCoursesEpoxyController(
                        this,
                        getContext = ::getContext,
                        onSelectionChanged = { invalidateStore() },
                        schoolId = id
                    )
                }

                else -> null
            }
            view.findViewById<RecyclerView>(R.id.coursesRecyclerView).adapter = epoxyController?.adapter
            epoxyController?.requestModelBuild()
        } else {
            // Unchecking only detaches the list; the controller and its selection remain and come
            // back on recheck.
            view.findViewById<RecyclerView>(R.id.coursesRecyclerView).adapter = null
        }
        invalidateStore()
    }

    private fun navigateToAddCard(studentIds: Set<String>, studentCount: Int) {
        // The recipient ids and the count passed as courseCount go to the add-card step in a copy
        // of the current params.
        findNavController().navigateWithAnimations(
            R.id.bookPurchaseAddCard,
            BookPurchaseAddCardFragment.createArguments(
                params.copy(
                    recipientUserIds = studentIds.toList(),
                    courseCount = studentCount
                )
            )
        )
    }

    override fun render(props: Props, previous: Props?) {
        // Nothing to render once the view is gone.
        val view = view ?: return

        // This is read before the listeners below are replaced, from the checkbox states as they
        // are now.
        val recipientIds: Set<String> = getRecipientIds(props.currentUserId, view)

        // Listeners are attached again on every render. The purchaser kind and id must be present,
        // or checkNotNull throws when the box changes.
        view.findViewById<CheckBox>(R.id.gift_to_classes_btn).setOnCheckedChangeListener { _, isChecked ->
            setupCoursesController(
                view = view,
                isChecked = isChecked,
                purchaser = checkNotNull(params.purchaserKind),
                id = checkNotNull(params.purchaserId)
            )
        }

        view.findViewById<RecyclerView>(R.id.coursesRecyclerView).visibility =
            view.findViewById<CheckBox>(R.id.gift_to_classes_btn).isChecked.let {
                if (it) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

        view.findViewById<CheckBox>(R.id.gift_to_me_btn).apply {
            setOnCheckedChangeListener { _, _ ->
                refreshRecipients()
            }
            // Gift-to-me is disabled only when the licence reports it is owned; a missing licence
            // leaves it enabled.
            isEnabled = props.formLicence?.isOwned() != true
        }

        if (recipientIds.isNotEmpty()) {
            // The quantity is the size of the recipient set, formatted for the default locale; for
            // example, self plus {s1,s3} shows 3.
            view.findViewById<EditText>(R.id.quantity_edit).setText(
                NumberFormat.getInstance().format(recipientIds.size)
            )
            view.findViewById<Group>(R.id.quantityGroup).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.buy_button).apply {
                setOnClickListener {
                    navigateToAddCard(
                        recipientIds,
                        epoxyController?.getSelectedCourseCount()?.takeIf {
                            view.findViewById<CheckBox>(R.id.gift_to_classes_btn).isChecked
                        } ?: 0
                    )
                }
                isEnabled = true
            }
        } else {
            view.findViewById<Group>(R.id.quantityGroup).visibility = View.GONE
            view.findViewById<MaterialButton>(R.id.buy_button).apply {
                setOnClickListener(null)
                isEnabled = false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only teachers in the education configuration see this picker. Others go to add-card with
        // the purchaser as the only recipient.
        if (AppConfig.educationProduct == PrivacyLevel.EDUCATION &&
            store.state.currentUser?.accountType == AccountType.TEACHER
        ) {
            // The fetch waits until the view lifecycle is started.
            viewLifecycleOwner.lifecycleScope.launchWhenStarted {
                val purchaserKind = params.purchaserKind
                when (purchaserKind) {
                    "user" -> {
                        // Fetches with defaultSort so that the user controller's state lookup
                        // finds these courses.
                        store.dispatch(
                            UserRequests.FetchCourses(
                                params.purchaserId
                                    ?: throw IllegalStateException("Required value was null."),
                                sort = defaultSort
                            )
                        )
                    }

                    "school" -> {
                        // School purchases start with classes selected; checking the box runs
                        // whatever change listener render has attached.
                        view.findViewById<CheckBox>(
                            R.id.gift_to_classes_btn
                        ).isChecked = true
                        store.dispatch(
                            SchoolRequests.FetchClassrooms(
                                params.purchaserId
                                    ?: throw IllegalStateException("Required value was null.")
                            )
                        )
                    }
                }
            }
        } else {
            // popUpTo with inclusive true removes this page from the back stack, so going back
            // skips it.
            findNavController().navigateWithAnimations(
                R.id.bookPurchaseAddCard,
                BookPurchaseAddCardFragment.createArguments(
                    params.copy(
                        recipientUserIds = listOf(
                            params.purchaserId
                                ?: throw IllegalStateException("Required value was null.")
                        )
                    )
                ),
                { setPopUpTo(R.id.page_book_purchase_recipients, true) }
            )
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // The view and its list are new after restore, so the adapter is attached again. If no
        // students are selected, the classes box is cleared.
        epoxyController?.onRestoreInstanceState(savedInstanceState)
        view?.findViewById<RecyclerView>(R.id.coursesRecyclerView)?.adapter = epoxyController?.adapter
        if (epoxyController?.getSelectedStudentIds().isNullOrEmpty()) {
            view?.findViewById<CheckBox>(R.id.gift_to_classes_btn)?.isChecked = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The controller's own state is saved alongside the fragment's state, and
        // onViewStateRestored reads it back.
        epoxyController?.onSaveInstanceState(outState)
    }
}
