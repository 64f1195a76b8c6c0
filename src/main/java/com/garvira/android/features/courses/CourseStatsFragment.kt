/*
 * Shows a course's statistics in a list built by an Epoxy controller for the course whose id is
 * stored in the fragment arguments. On creation it connects to the store and maps each AppState to
 * Props: the course's student ids and the selected stats start and end times. Each time props
 * arrive it dispatches a request for student stats, but only once all three values are known. The
 * times are converted from milliseconds to seconds for the request.
 */
package com.garvira.android.features.courses

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.setCourseId
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.EpoxyFragment

class CourseStatsFragment : EpoxyFragment() {
    companion object {
        /**
         * This factory is the way to create the fragment, because readCourseId throws if the
         * arguments carry no course id.
         */
        fun newInstance(courseId: String): CourseStatsFragment {
            return CourseStatsFragment()
                    .apply {
                        arguments = Bundle()
                                .apply {
                                    setCourseId(courseId)
                                }
                    }
        }
    }

    override fun createEpoxyController(): TabCourseDetailedActivityEpoxyController {
        return epoxyController
    }

    /**
     * Throws IllegalStateException when the arguments or the course id are missing. The connect
     * mapper, fetchStats and the lazy controller all call it, so any of them fails without the id.
     */
    private fun readCourseId(): String {
        return arguments?.getCourseId()
                ?: throw IllegalStateException()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mapper reads this course's data from each new state, and the callback ignores its
        // second parameter and passes the props to fetchStats.
        connect(store, this, { state -> Props.fromState(state, readCourseId()) }) { props, _ -> fetchStats(props) }
    }

    private fun fetchStats(props: Props) {
        // The fetch is skipped while any input is missing. For example, studentIds is null until
        // the course appears in the courses map, and the times are null until a range is stored.
        if (props.startTime == null || props.endTime == null || props.studentIds == null) {
            return
        }

        store.dispatch(
                CoursesRequests.FetchStudentsStats(
                        courseId = readCourseId(),
                        studentIds = props.studentIds,
                        start = props.startTime / 1000,
                        end = props.endTime / 1000
                )
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_course_stats, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.list)
    }

    /**
     * Because the controller is lazy, readCourseId runs only when it is first requested, after the
     * arguments have been attached.
     */
    private val epoxyController by lazy { TabCourseDetailedActivityEpoxyController(this, readCourseId()) }

    /**
     * Each field is nullable because the state behind it may not be loaded yet.
     */
    private data class Props(
            val studentIds: List<String>?,
            val startTime: Long?,
            val endTime: Long?
    ) {

        companion object {
            /**
             * studentIds becomes null when courseId has no entry in the courses map.
             */
            fun fromState(state: AppState, courseId: String): Props {
                return Props(
                        state.courses.courses[courseId]?.studentIds,
                        state.courses.statsStartTime,
                        state.courses.statsEndTime
                )
            }
        }
    }
}
