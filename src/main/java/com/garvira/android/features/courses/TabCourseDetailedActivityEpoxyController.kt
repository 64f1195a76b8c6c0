/*
 * Builds the activity tab of a course detail screen from the per-student stats held in app state
 * for one course. mapStateToProps picks the course's stats and orders students by reading time,
 * from most to least. buildModels turns the result into a date selector followed by one of three
 * layouts: a loading cell while the stats are null, an empty placeholder when no student has any
 * activity, or a count of inactive students followed by a cell for every student.
 */
package com.garvira.android.features.courses

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R.drawable as DrawableIds
import com.garvira.android.R.string as StringIds
import com.garvira.android.components.CourseContributorCellModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.CourseStats
import com.garvira.android.ui.base.BaseConnectedEpoxyController

class TabCourseDetailedActivityEpoxyController(
    owner: LifecycleOwner,
    private val courseId: String,
) : BaseConnectedEpoxyController<TabCourseDetailedActivityEpoxyController.Props>(owner) {

    override fun buildModels() {
        val props = this.props

        DateSelectorEpoxyModel().addTo(this)

        // A student counts as inactive only when all five stats are zero. The count is null while
        // the stats are not loaded yet.
        val nrInactiveUsers = props.contributions?.count {
            it.second.notes == 0 && it.second.comments == 0 && it.second.highlights == 0 && it.second.pagesRead == 0
                && it.second.readingTime == 0F
        }

        // An empty list also lands here, since 0 inactive equals size 0. For example, with 3
        // students of whom 1 is all-zero, 1 ≠ 3, so the list is built instead.
        if (nrInactiveUsers != null && nrInactiveUsers == props.contributions?.size) {
            EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                EmptyDataSourcePlaceholder.Data(
                    titleResId = StringIds.courseActivityEmptyTitle,
                    subtitleResId = StringIds.courseActivityEmptySubtitle,
                    imageResId = DrawableIds.courseActivityEmpty,
                ),
            ).addTo(this)
            return
        }

        // Added even when the count is 0; inactive students still get their own cells below.
        if (nrInactiveUsers != null) {
            CourseNotParticipatedEpoxyModel(
                count = nrInactiveUsers,
            ).addTo(this)
        }

        // A null list, meaning still loading, shows one loading cell in place of the student
        // cells.
        props.contributions?.forEach { contribution ->
            CourseContributorCellModel(
                owner = this@TabCourseDetailedActivityEpoxyController.owner,
                studentId = contribution.first,
                stats = contribution.second,
            ).addTo(this)
        } ?: LoadingCell(key = "LoadIndicator").addTo(this)
    }

    override fun mapStateToProps(state: AppState): Props {
        // Each pair is (student id, stats). The list is sorted ascending by reading time and then
        // reversed, so times 5, 20 and 0 come out as 20, 5, 0. Ties end up in reverse of their
        // stable sorted order.
        val courseContributors = state.courses.studentStats[courseId]
            ?.toList()
            ?.sortedWith(ReadingTimeComparator())
            ?.reversed()

        return Props(
            contributions = courseContributors,
        )
    }

    /**
     * Compares readingTime, a Float, by its natural order; the caller reverses the sorted list to
     * get descending order.
     */
    private class ReadingTimeComparator : Comparator<Pair<String, CourseStats>> {
        override fun compare(
            first: Pair<String, CourseStats>,
            second: Pair<String, CourseStats>,
        ): Int = first.second.readingTime.compareTo(second.second.readingTime)
    }

    data class Props(
        val contributions: List<Pair<String, CourseStats>>?,
    )
}
