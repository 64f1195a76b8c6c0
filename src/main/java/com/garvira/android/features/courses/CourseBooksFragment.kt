/*
 * Shows the books attached to one course as an Epoxy list that follows the app store. The fragment
 * reads its course id from its arguments and builds one controller from it. On each start it asks
 * for a batch fetch of the course's forms, but only if the course is already in state. The
 * controller maps state to the course and the current user's account type. It then builds one of
 * three things: a loading footer, an empty placeholder with an add-book button for teachers, or
 * one book cell per form id that opens the reader when tapped.
 */
package com.garvira.android.features.courses

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R.id as Ids
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings
import com.garvira.android.components.BookCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.putCourseId
import com.garvira.android.extensions.putSearchBookType
import com.garvira.android.extensions.setCourseId
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment

class CourseBooksFragment : EpoxyFragment() {

    companion object {

        /**
         * Puts the id into a fresh arguments bundle. The courseId property below reads it back, so
         * an instance built without this factory throws on first access.
         */
        fun newInstance(
                courseId: String
        ): CourseBooksFragment = CourseBooksFragment().apply {
            arguments = Bundle().apply {
                setCourseId(
                        this,
                        courseId
                )
            }
        }
    }

    /**
     * Recomputed on every access rather than cached. It throws IllegalStateException when the
     * fragment has no arguments or the bundle holds no course id.
     */
    private val courseId: String
    get() = getCourseId(
            arguments ?: throw IllegalStateException()
    ) ?: throw IllegalStateException()

    /**
     * Lazy, so it is built on first use, after arguments are in place. It captures courseId once
     * and returns that same controller on every later call.
     */
    private val controller: TabCourseBooksEpoxyController by lazy { TabCourseBooksEpoxyController(this, courseId) }

    override fun getRecyclerView(): RecyclerView? = view?.findViewById(Ids.recyclerView)

    override fun createEpoxyController() = controller

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(
                Layouts.fragmentRecyclerView, container, false
        )
    }

    override fun onStart() {
        super.onStart()
        // Only a course already present in the store can trigger the fetch. A missing course or a
        // null formIds list dispatches nothing here.
        val course = store.state.courses.courses[courseId]
        course?.formIds?.let {
            store.dispatch(FormsRequests.BatchFetch(it))
        }
    }

    class TabCourseBooksEpoxyController(
            owner: LifecycleOwner,
            private val courseId: String
    ) : BaseConnectedEpoxyController<TabCourseBooksEpoxyController.Props>(owner) {

        override fun buildModels() {
            val props = this.props
            // Added first on every build, before any branch, so the list is never empty of models.
            SpacerModel("__PositionAnchor__", heightDp = 1f)
                    .addTo(this)

            val course = props.course
            val formIds = course?.formIds

            // A missing course and a course whose formIds is null are treated alike. An empty list
            // is a separate, loaded state handled below.
            if (course == null || formIds == null) {
                // Course books not loaded yet: show the loading footer
                SpacerModel("LoadSpacer", heightDp = 8f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
                SpacerModel("FooterSpacer", heightDp = 16f).addTo(this)
            } else if (formIds.isEmpty()) {
                // A null account type, or any type other than teacher or student, falls to 0 as
                // the subtitle resource.
                val placeholderString = when (props.accountType) {
                    AccountType.TEACHER -> Strings.courseBooksEmptyTeacherMessage
                    AccountType.STUDENT -> Strings.courseBooksEmptyStudentMessage
                    else -> 0
                }
                // Only teachers get the button. It starts UserAddBookActivity with this course id
                // and the COURSE_BOOK add type, and students or unknown types get no button.
                val button = if (props.accountType == AccountType.TEACHER) {
                    EmptyDataSourcePlaceholder.ButtonData(
                            Strings.courseBooksAddBook
                    ).apply {
                        listener = { context ->
                            context.startActivity(
                                    Intent(
                                            context,
                                            UserAddBookActivity::class.java
                                    ).apply {
                                        putCourseId(courseId)
                                        putSearchBookType(UserAddBookActivity.AddBookType.COURSE_BOOK)
                                    }
                            )
                        }
                    }
                } else {
                    null
                }
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                        EmptyDataSourcePlaceholder.Data(
                                titleResId = Strings.courseBooksEmptyTitle,
                                subtitleResId = placeholderString,
                                imageResId = Drawables.courseBooksEmpty,
                                button1 = button
                        )
                ).addTo(this)
            } else {
                // Emits one cell per form id, in the order the course lists them.
                for (formId in formIds) {
                    BookCell.BookCellItem(
                            owner,
                            BookCell.CellData.Form(
                                    formId = formId,
                                    container = if (course.can?.edit == true) {
                                        BookCell.ContainerRef.Course(course.id)
                                    } else {
                                        null
                                    }
                            ).apply {
                                // The handler uses the controller's courseId for the reading
                                // context and the id supplied at click time for the book to open.
                                clickHandler = { context, id ->
                                    ReaderActivity.open(
                                            context,
                                            id,
                                            readingContext = ReadingContext.Course(courseId)
                                    )
                                }
                            }
                    ).addTo(this)
                }
            }
        }

        /**
         * Rebuilt from each new state. The course is null until it appears under this id, and the
         * account type is null when there is no current user.
         */
        override fun mapStateToProps(state: AppState): Props =
                Props(
                        course = state.courses.courses[courseId],
                        accountType = state.currentUser?.accountType
                )

        data class Props(
                val course: Course?,
                val accountType: AccountType?
        )
    }
}
