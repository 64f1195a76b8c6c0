/*
 * Renders a filter bar for a reading-activity list: a books-filter button, a general filter
 * button, and a chip group listing the active filters. The props come from mapStateToProps, which
 * builds a ListProps from AppState and this cell's config. Tapping a chip sends
 * data.paramsListener the current params with that filter taken out, tagged REMOVE_TAG. The two
 * buttons open bottom sheets that send the edited params back on dismiss, tagged CLICK_FILTER.
 * Which person, course or group chips appear depends on the ListProps subtype.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import analytics.FilterAction
import com.garvira.android.features.readingactivity.FilterBooksBottomSheetDialogFragment
import com.garvira.android.features.readingactivity.FilterBottomSheetDialogFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.addOrRemoveColorFilters
import com.garvira.android.models.addOrRemoveCourseFilters
import com.garvira.android.models.addOrRemoveGroupsFilters
import com.garvira.android.models.addOrRemoveKind
import com.garvira.android.models.addOrRemoveStudentFilters
import com.garvira.android.models.addOrRemoveTeacherFilters
import com.garvira.android.models.addOrRemoveTypeFilters
import com.garvira.android.models.removeAllCourses
import com.garvira.android.models.removeAllGroups
import com.garvira.android.models.removeAllStudents
import com.garvira.android.models.removeAllTeachers
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.garvira.android.R

internal class FilterChipsCell(
    owner: LifecycleOwner,
    private val fragmentManager: FragmentManager,
    override val data: ReadingActivityConfig
) : StoreEpoxyModel<ListProps>(owner, R.layout.view_holder_filter_chips) {

    init {
        // The model id comes from the params' string form, so any change to the filters gives the
        // cell a new id.
        id(data.readingActivityParams.toString())
    }

    override fun mapStateToProps(state: AppState): ListProps {
        return ListProps.create(state, data)
    }

    override fun render(props: ListProps, previousProps: ListProps?, view: View) {
        // The books filter is hidden only when the source is a form; every other source shows it.
        view.findViewById<Button>(R.id.filterBooks).visibility =
            if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.Form) {
                View.GONE
            } else {
                View.VISIBLE
            }

        view.findViewById<Button>(R.id.filterBooks)
            .apply {
                // With no current book filter, the button shows the default label instead of a
                // book title.
                text = props.currentBookFilter?.title ?: view.context.getString(R.string.reading_activity_tab_books_filter)
                // The cell itself is passed to the companion helper so the sheet can reach its
                // fragmentManager and data.
                setOnClickListener { showBooksFilterSheet(this@FilterChipsCell, it) }
            }

        view.findViewById<Button>(R.id.filter)
            .apply {
                setOnClickListener { showFilterSheet(this@FilterChipsCell, it) }
            }

        val chipGroup: ChipGroup = view.findViewById(R.id.chipGroup)
        // Chips are rebuilt from scratch on each render, so the old ones must be removed first or
        // they would pile up.
        chipGroup.removeAllViews()

        // Colors, types and annotation kinds each get one chip per entry; passing false removes
        // that entry from the params.
        data.readingActivityParams.colors.forEach {
            chipGroup.addChip(it.name) {
                data.paramsListener.invoke(data.readingActivityParams.addOrRemoveColorFilters(false, it), FilterAction.REMOVE_TAG)
            }
        }

        data.readingActivityParams.types.forEach {
            chipGroup.addChip(it.type) {
                data.paramsListener.invoke(data.readingActivityParams.addOrRemoveTypeFilters(false, it), FilterAction.REMOVE_TAG)
            }
        }

        data.readingActivityParams.annotationKinds.forEach {
            chipGroup.addChip(it.name) {
                data.paramsListener.invoke(data.readingActivityParams.addOrRemoveKind(false, it), FilterAction.REMOVE_TAG)
            }
        }

        when (props) {
            is ListProps.CourseProps -> {
                // Zero teachers adds no chip. One teacher adds a chip with the username that
                // passes that teacher's id to addOrRemoveTeacherFilters. Two or more add a single
                // summary chip: with three teachers, the chip shows the count 3 and clears every
                // teacher filter at once.
                when (props.teachers.size) {
                    0 -> {
                        // no-op
                    }
                    1 -> {
                        val teacher = props.teachers[0]
                        chipGroup.addChip(teacher.username) {
                            data.paramsListener.invoke(data.readingActivityParams.addOrRemoveTeacherFilters(teacher.id), FilterAction.REMOVE_TAG)
                        }
                    }
                    else -> {
                        chipGroup.addChip(chipGroup.context.getString(R.string.plural_teacher_selected, props.teachers.size)) {
                            data.paramsListener.invoke(data.readingActivityParams.removeAllTeachers(), FilterAction.REMOVE_TAG)
                        }
                    }
                }

                // Students follow the same rule as teachers: none, one named chip, or one count
                // chip that clears them all.
                when (props.students.size) {
                    0 -> {
                        // no-op
                    }
                    1 -> {
                        val student = props.students[0]
                        chipGroup.addChip(student.username) {
                            data.paramsListener.invoke(data.readingActivityParams.addOrRemoveStudentFilters(student.id), FilterAction.REMOVE_TAG)
                        }
                    }
                    else -> {
                        chipGroup.addChip(chipGroup.context.getString(R.string.plural_student_selected, props.students.size)) {
                            data.paramsListener.invoke(data.readingActivityParams.removeAllStudents(), FilterAction.REMOVE_TAG)
                        }
                    }
                }
            }
            is ListProps.UserProps -> {
                // With several courses, the count serves both as the plural quantity and as the
                // format argument; for two courses, both values are 2.
                when (props.courses.size) {
                    0 -> {
                        // no-op
                    }
                    1 -> {
                        val course = props.courses[0]
                        chipGroup.addChip(course.name) {
                            data.paramsListener.invoke(data.readingActivityParams.addOrRemoveCourseFilters(course.id), FilterAction.REMOVE_TAG)
                        }
                    }
                    else -> {
                        chipGroup.addChip(
                            chipGroup.resources.getQuantityString(R.plurals.courses, props.courses.size, props.courses.size)
                        ) {
                            data.paramsListener.invoke(data.readingActivityParams.removeAllCourses(), FilterAction.REMOVE_TAG)
                        }
                    }
                }
                // Groups use the same none, one or many rule, and their summary text comes from a
                // formatted string rather than a plural resource.
                when (props.groups.size) {
                    0 -> {
                        // no-op
                    }
                    1 -> {
                        val group = props.groups[0]
                        chipGroup.addChip(group.name) {
                            data.paramsListener.invoke(data.readingActivityParams.addOrRemoveGroupsFilters(group.id), FilterAction.REMOVE_TAG)
                        }
                    }
                    else -> {
                        chipGroup.addChip(chipGroup.context.getString(R.string.plural_groups_filter, props.groups.size)) {
                            data.paramsListener.invoke(data.readingActivityParams.removeAllGroups(), FilterAction.REMOVE_TAG)
                        }
                    }
                }
            }
            is ListProps.FormProps -> {
                // no-op
            }
        }
    }

    /**
     * The close icon and the chip body run the same action, so a tap anywhere on the chip removes
     * its filter.
     */
    private fun ChipGroup.addChip(text: String, onClick: () -> Unit) {
        addView(
            Chip(context)
                .apply {
                    this.text = text
                    setOnCloseIconClickListener { onClick.invoke() }
                    setOnClickListener { onClick.invoke() }
                }
        )
    }

    /**
     * The button listeners capture this cell, so they are cleared before the view is handed back
     * for reuse.
     */
    override fun unbind(view: View) {
        view.findViewById<Button>(R.id.filterBooks).setOnClickListener(null)
        view.findViewById<Button>(R.id.filter).setOnClickListener(null)
        super.unbind(view)
    }

    companion object {
        /**
         * The sheet starts from the current params. Whatever params it returns on dismiss are
         * forwarded as a CLICK_FILTER change. It is shown with no fragment tag.
         */
        private fun showBooksFilterSheet(view: FilterChipsCell, clickedView: View) =
            FilterBooksBottomSheetDialogFragment.newInstance(view.data.readingActivityParams).apply {
                onDismissListener = {
                    view.data.paramsListener.invoke(it, FilterAction.CLICK_FILTER)
                }
            }.show(view.fragmentManager, null)

        /**
         * Works the same way as the books sheet, but opens the general filter sheet built by
         * create.
         */
        private fun showFilterSheet(view: FilterChipsCell, clickedView: View) =
            FilterBottomSheetDialogFragment.create(view.data.readingActivityParams).apply {
                onDismissListener = {
                    view.data.paramsListener.invoke(it, FilterAction.CLICK_FILTER)
                }
            }.show(view.fragmentManager, null)
    }
}
