/*
 * Shows a course's statistics: a picker, a date selector, and then a loading indicator, an empty
 * placeholder or the stats themselves. In onCreate the fragment subscribes to the store. On each
 * state change, buildProps derives the period, the selected student and the selected form, and
 * handlePropsChange fetches again when the period or a selection changes. fetchAllStats dispatches
 * leaderboard, contributions and stats requests with the period in seconds, reading the date and
 * selection fields that the props handler keeps up to date. A separate connected controller maps
 * the returned results into StatsEpoxyModel.Data and rebuilds the list.
 */
package com.garvira.android.features.courses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.course.stats.CourseStatsPickerModel
import app.course.stats.StatsEpoxyModel
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.setCourseId
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import java.util.GregorianCalendar

class CourseStatisticsFragment: EpoxyFragment() {

    //region Lifecycle

    companion object Factory {
        /**
         * Stores the course id in the arguments; courseId throws when it is missing.
         */
        fun create(courseId: String): CourseStatisticsFragment {
            val fragment = CourseStatisticsFragment()

            val arguments = Bundle()
            arguments.setCourseId(courseId)
            fragment.arguments = arguments

            return fragment
        }
    }

    private val courseId: String
        get() = arguments?.getCourseId() ?: throw IllegalStateException()

    /**
     * Built on first use and kept, so createEpoxyController always returns the same instance.
     */
    private val controllerLazy = lazy { EpoxyController(this, courseId) }
    private val controller: EpoxyController
        get() = controllerLazy.value

    /**
     * Last selection seen. It is changed only through the setters, which fetch again on change.
     */
    private var selectedStudentId: String? = null
    private var selectedFormId: String? = null
    /**
     * Both calendars start at the current time. Until a period arrives, a fetch therefore covers
     * one day with one frame: 0 ms apart gives 0 / 86400000 + 1 = 1.
     */
    private val endDate = GregorianCalendar()
    private val startDate = GregorianCalendar()

    override fun createEpoxyController(): EpoxyController {
        return controller
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From here on, every state change runs buildProps and then handlePropsChange.
        connect(store, this, this::buildProps, this::handlePropsChange)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.fragmentRecycler, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(Ids.recyclerView)
    }

    //endregion

    //region Data flow

    data class Props(
        val startTime: Long?,
        val endTime: Long?,
        val selectedStudentId: String?,
        val selectedFormId: String?
    )

    private fun buildProps(state: AppState): Props {
        val startTime = state.courses.statsStartTime
        val endTime = state.courses.statsEndTime

        /**
         * A student always sees their own data. Other account types use the student selected in
         * the course state.
         */
        val selectedStudentId = if (state.currentUser?.accountType == AccountType.STUDENT) state.currentUser?.id
            else state.courses.selectedStudentId
        val selectedFormId = state.courses.selectedFormId

        return Props(startTime, endTime, selectedStudentId, selectedFormId)
    }

    private fun handlePropsChange(props: Props?, oldProps: Props?) {
        val startTime = props?.startTime
        val endTime = props?.endTime

        // Fetches again only when the start or end time differs from the previous props, and only
        // once both are non-null.
        if (startTime != oldProps?.startTime || endTime != oldProps?.endTime) {
            if (startTime != null && endTime != null) {
                startDate.timeInMillis = startTime
                endDate.timeInMillis = endTime

                fetchAllStats()
            }
        }

        // Each setter fetches on its own change. If the period, student and form all change
        // together, three rounds of requests are dispatched.
        setSelectedStudentId(props?.selectedStudentId)
        setSelectedFormId(props?.selectedFormId)
    }

    /**
     * Connected to the store separately from the fragment, and rebuilt from its own mapped Data.
     */
    class EpoxyController(owner: LifecycleOwner, val courseId: String): BaseConnectedEpoxyController<StatsEpoxyModel.Data>(owner) {

        override fun buildModels() {
            CourseStatsPickerModel(owner, courseId).addTo(this)
            DateSelectorEpoxyModel().addTo(this)

            // A null courseStats means the stats have not arrived yet, so spacer, loading and
            // spacer rows are shown.
            if (props.courseStats == null) {
                SpacerModel("LoadSpacer", 8f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
                SpacerModel("FooterSpacer", 16f).addTo(this)
            }
            else {
                val stats = props.courseStats

                // All four counters at zero show the placeholder. Its text differs for teachers
                // and for every other account type.
                if (stats != null && stats.notes == 0 && stats.highlights == 0 && stats.comments == 0 && stats.pagesRead == 0) {
                    val isTeacher = props.accountType == AccountType.TEACHER
                    val placeholder = EmptyDataSourcePlaceholder.Data(
                        titleResId = if (isTeacher) Strings.courseStatsEmptyTeacherTitle else Strings.courseStatsEmptyStudentTitle,
                        subtitleResId = if (isTeacher) Strings.courseStatsEmptyTeacherSubtitle else Strings.courseStatsEmptyStudentSubtitle,
                        imageResId = Drawables.courseStatsEmptyImage
                    )
                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(placeholder).addTo(this)
                }
                else {
                    StatsEpoxyModel(courseId, props).addTo(this)
                }
            }
        }

        override fun mapStateToProps(state: AppState): StatsEpoxyModel.Data {
            val accountType = state.currentUser?.accountType
            // Only a teacher's selection is honoured. For any other account the student
            // leaderboard is looked up with a null key.
            val selectedStudentId = if (accountType == AccountType.TEACHER) state.courses.selectedStudentId else null
            val studentLeaderboard = state.courses.studentsLeaderboards[courseId]?.get(selectedStudentId)

            return StatsEpoxyModel.Data(
                courseStats = state.courses.stats[courseId],
                globalActivity = state.courses.leaderboards[courseId],
                globalActivityUpdatedTime = state.courses.leaderboardsUpdated[courseId],
                studentActivity = studentLeaderboard,
                contributions = state.courses.contributions[courseId],
                contributionsUpdatedTime = state.courses.contributionsUpdated[courseId],
                endTime = state.courses.statsEndTime,
                selectedStudentId = selectedStudentId,
                accountType =  accountType
            )
        }
    }

    //endregion

    //region Actions

    private fun fetchAllStats() {
        // Number of days covered by the selected period, both ends included
        val days = (Math.abs(endDate.timeInMillis - startDate.timeInMillis) / 86400000 + 1).toInt()
        // Frames are capped at 7. For example, ends 2 days apart give 2 + 1 = 3 days and 3 frames,
        // while ends 29 days apart give 30 days and 7 frames.
        val frames = Math.min(7, days)

        // The per-student leaderboard is requested only when a student is selected.
        selectedStudentId?.let {
            store.dispatch(CoursesRequests.FetchLeaderboard(
                courseId,
                startDate.timeInMillis / 1000,
                endDate.timeInMillis / 1000,
                frames,
                it,
                selectedFormId
            ))
        }

        // The course-wide leaderboard is always requested, with a null student id. Times are sent
        // in seconds.
        store.dispatch(CoursesRequests.FetchLeaderboard(
            courseId,
            startDate.timeInMillis / 1000,
            endDate.timeInMillis / 1000,
            frames,
            null,
            selectedFormId
        ))

        // Contributions and stats are filtered by the selected student, which may be null, and by
        // the selected form.
        store.dispatch(CoursesRequests.FetchContributions(
            courseId,
            startDate.timeInMillis / 1000,
            endDate.timeInMillis / 1000,
            frames,
            selectedStudentId,
            selectedFormId
        ))

        store.dispatch(CoursesRequests.FetchStats(
            courseId,
            startDate.timeInMillis / 1000,
            endDate.timeInMillis / 1000,
            selectedStudentId,
            selectedFormId
        ))
    }

    /**
     * Assigning the same id again does nothing, so repeated props with an unchanged selection do
     * not refetch.
     */
    private fun setSelectedStudentId(studentId: String?) {
        if (this.selectedStudentId != studentId) {
            this.selectedStudentId = studentId
            fetchAllStats()
        }
    }

    /**
     * Same rule as the student setter: a fetch happens only when the form id actually changes.
     */
    private fun setSelectedFormId(formId: String?) {
        if (this.selectedFormId != formId) {
            this.selectedFormId = formId
            fetchAllStats()
        }
    }

    //endregion

}
