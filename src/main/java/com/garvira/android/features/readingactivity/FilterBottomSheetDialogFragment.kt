/*
 * Shows a bottom sheet of reading-activity filters and replaces the fragment's
 * readingActivityParams with an updated copy as the user taps rows. onViewCreated picks one of
 * three Epoxy controllers from the params' source. Course sources add teacher and student rows
 * read from app state. User sources add a paged list of the user's courses plus their reading
 * groups. Form sources show only the shared filters. Each controller calls buildFilters, whose
 * click handlers rewrite the params and, for most rows, request a rebuild so the check marks
 * follow the new state.
 */
package com.garvira.android.features.readingactivity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.R
import com.garvira.android.components.CourseCardView.CourseCardBinder
import com.garvira.android.components.CourseCardView.CourseData
import com.garvira.android.components.GroupView.GroupViewData
import com.garvira.android.components.GroupView.GroupViewItem
import com.garvira.android.components.LargeSectionView
import com.garvira.android.components.LargeSectionView.LargeSectionItem
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.OsCellCheckbox.CheckboxItem
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SectionMedium.SectionMediumModel
import com.garvira.android.components.SpacerModel
import com.garvira.android.components.UserView
import com.garvira.android.components.UserView.UserCell2
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.ReadingActivityFilter
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySortKey
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.addOrRemoveAllColors
import com.garvira.android.models.addOrRemoveAllKinds
import com.garvira.android.models.addOrRemoveColorFilters
import com.garvira.android.models.addOrRemoveCourseFilters
import com.garvira.android.models.addOrRemoveGroupsFilters
import com.garvira.android.models.addOrRemoveKind
import com.garvira.android.models.addOrRemoveStudentFilters
import com.garvira.android.models.addOrRemoveTeacherFilters
import com.garvira.android.models.addOrRemoveTypeFilters
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.DataSources
import app.core.AppConfig

/**
 * The constructor argument goes to the parent, and the rows below reassign readingActivityParams,
 * so the parent must expose it as a writable property that every controller reads at build time.
 */
class FilterBottomSheetDialogFragment(
    readingActivityParams: ReadingActivityParams
) : ReadingActivityBottomSheetDialogFragment(readingActivityParams) {

    /**
     * Used for form sources; with no app-state or paging input, each build is just the shared
     * filter rows drawn from the current params.
     */
    private inner class FormEpoxyController(val context: Context) : BaseEpoxyController() {
        override fun buildModels() {
            buildFilters(this, context)
        }
    }

    /**
     * The layout is inflated with attachToRoot false because the dialog attaches the returned view
     * itself; it must contain the recyclerView id used below.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.os_filter_bottom_sheet_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each source subtype gets the controller that later casts the source to that same
        // subtype, so the casts in mapStateToProps and buildDataSourceFactory hold for as long as
        // the source is not swapped to another kind.
        val controller = when (val readingActivitySource = readingActivityParams.readingActivitySource) {
            is ReadingActivitySource.Course -> CourseEpoxyController(context = view.context, owner = this) as EpoxyController
            is ReadingActivitySource.User -> UserEpoxyController(context = view.context, owner = this) as EpoxyController
            is ReadingActivitySource.Form -> FormEpoxyController(context = view.context) as EpoxyController
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = controller.adapter
        controller.requestModelBuild()
        // With no item animator, rows whose ids change when a selection flips are replaced without
        // change animations.
        view.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    /**
     * Shared by all three controllers. The controller argument is both where rows are added and
     * what their clicks rebuild, and since the params are read during the build, each rebuild
     * redraws the check states from the latest copy.
     */
    private fun buildFilters(controller: EpoxyController, context: Context) {
        // The keys are fixed while the display names come from resources; this full list is also
        // what the all-colors row adds or removes in one step.
        val colors = listOf(
            ReadingActivityFilter.Color("yellow", context.getString(R.string.yellow)),
            ReadingActivityFilter.Color("red", context.getString(R.string.red)),
            ReadingActivityFilter.Color("green", context.getString(R.string.green)),
            ReadingActivityFilter.Color("blue", context.getString(R.string.blue))
        )
        val kinds = listOf(
            ReadingActivityFilter.AnnotationKind("audio", getString(R.string.audio)),
            ReadingActivityFilter.AnnotationKind("text", getString(R.string.text))
        )

        LargeSectionItem(
            LargeSectionView.LargeSectionData(titleResId = R.string.sortBy)
        ).addTo(controller)

        // One radio row per sort key. The id pairs the key with its selection, so a row gets a new
        // id when its state flips; for example, with sortKey LATEST that row has id (its
        // serialized name, "true") and the other two have "false".
        sequenceOf(ReadingActivitySortKey.FORM, ReadingActivitySortKey.LATEST, ReadingActivitySortKey.POPULARITY).forEach { sortKey ->
            val isSelected = readingActivityParams.sortKey == sortKey

            CheckboxItem(OsCellCheckbox.Data(
                mode = OsCellCheckbox.Mode.RADIO,
                text = context.getString(sortKey.nameResId),
                isChecked = isSelected
            ).apply {
                // A click that leaves the row unchecked changes nothing, so only checking a row
                // changes the sort key.
                onClickListener = {
                    if (it.isChecked) {
                        readingActivityParams = readingActivityParams.copy(sortKey = sortKey)
                        controller.requestModelBuild()
                    }
                }
            }).id(sortKey.serializedName, isSelected.toString()).addTo(controller)
        }

        LargeSectionItem(
            LargeSectionView.LargeSectionData(titleResId = R.string.highlightsHeader)
        ).addTo(controller)

        SectionMediumModel(
            SectionMedium.Data(titleResId = R.string.colorsHeader)
        ).addTo(controller)

        // Colors
        val areAllColorsSelected = readingActivityParams.colors.isNotEmpty()
        // This row is checked when at least one color is in the params, not only when all four
        // are; a tap passes the whole colors list to addOrRemoveAllColors with the row's new
        // checked state.
        CheckboxItem(OsCellCheckbox.Data(
            mode = OsCellCheckbox.Mode.RADIO,
            text = context.getString(R.string.allColors),
            isChecked = areAllColorsSelected
        ).apply {
            onClickListener = {
                readingActivityParams = readingActivityParams.addOrRemoveAllColors(
                    add = it.isChecked,
                    allColors = colors
                )
                controller.requestModelBuild()
            }
        })
            .id(ReadingActivityFilter.Type.Highlights.toString(), areAllColorsSelected.toString())
            .addTo(controller)
        // The per-color rows share one group laid out by filter_options_group; each child id pairs
        // the color name with its selection, so toggling one color replaces only that child's
        // model.
        EpoxyModelGroup(
            R.layout.filter_options_group,
            colors.map { color ->
                val isColorSelected = readingActivityParams.colors.contains(color)
                CheckboxItem(OsCellCheckbox.Data(
                    mode = OsCellCheckbox.Mode.RADIO,
                    text = color.name,
                    isChecked = isColorSelected
                ).apply {
                    // Adds or removes just this color, then rebuilds so that both the all-colors
                    // row and this row reflect the change.
                    onClickListener = {
                        readingActivityParams = readingActivityParams.addOrRemoveColorFilters(
                            add = it.isChecked,
                            color = color
                        )
                        controller.requestModelBuild()
                    }
                }).id(color.name, isColorSelected.toString())
            }
        )
            .addTo(controller)

        // Annotations
        val areAllKindsSelected = readingActivityParams.annotationKinds.isNotEmpty()
        // Works like the colors block: checked when any annotation kind is present, and a tap adds
        // or removes the full kinds list.
        CheckboxItem(OsCellCheckbox.Data(
            mode = OsCellCheckbox.Mode.RADIO,
            text = context.getString(R.string.annotations),
            isChecked = areAllKindsSelected
        ).apply {
            onClickListener = {
                readingActivityParams = readingActivityParams.addOrRemoveAllKinds(
                    add = it.isChecked,
                    allAnnotationKinds = kinds
                )
                controller.requestModelBuild()
            }
        })
            .id(ReadingActivityFilter.Type.Annotations.toString(), areAllKindsSelected.toString())
            .addTo(controller)
        EpoxyModelGroup(
            R.layout.filter_options_group,
            kinds.map { kind ->
                val isKindSelected = readingActivityParams.annotationKinds.contains(kind)
                // Rows are labelled with the kind's name field and not a resource, so the text is
                // whatever name the kind was built with above.
                CheckboxItem(OsCellCheckbox.Data(
                    mode = OsCellCheckbox.Mode.RADIO,
                    text = kind.name,
                    isChecked = isKindSelected
                ).apply {
                    onClickListener = {
                        readingActivityParams = readingActivityParams.addOrRemoveKind(
                            add = it.isChecked,
                            annotationKind = kind
                        )
                        controller.requestModelBuild()
                    }
                }).id(kind.name, isKindSelected.toString())
            }
        )
            .addTo(controller)

        // The checked state comes from whether params.types contains Reactions, and a click adds
        // or removes that type according to the row's new state.
        CheckboxItem(OsCellCheckbox.Data(
            mode = OsCellCheckbox.Mode.RADIO,
            text = context.getString(R.string.reactions),
            isChecked = readingActivityParams.types.contains(ReadingActivityFilter.Type.Reactions)
        ).apply {
            onClickListener = {
                readingActivityParams = readingActivityParams.addOrRemoveTypeFilters(
                    add = it.isChecked,
                    type = ReadingActivityFilter.Type.Reactions
                )
            }
        })
            .id(ReadingActivityFilter.Type.Reactions.toString())
            .addTo(controller)

        // This row is only added when AppConfig.isEducationDebug is true; otherwise the ReadAlouds
        // type has no row in the sheet.
        if (AppConfig.isEducationDebug) {
            CheckboxItem(OsCellCheckbox.Data(
                mode = OsCellCheckbox.Mode.RADIO,
                text = context.getString(R.string.readAlouds),
                isChecked = readingActivityParams.types.contains(ReadingActivityFilter.Type.ReadAlouds)
            ).apply {
                onClickListener = {
                    readingActivityParams = readingActivityParams.addOrRemoveTypeFilters(
                        add = it.isChecked,
                        type = ReadingActivityFilter.Type.ReadAlouds
                    )
                }
            })
                .id(ReadingActivityFilter.Type.ReadAlouds.toString())
                .addTo(controller)
        }

        // The fixed key gives the spacer a stable id across rebuilds.
        SpacerModel(key = "Filter Spacer", heightDp = 16f)
            .addTo(controller)
    }

    /**
     * The paged items are course id strings. Headers hold the shared filters and a count, and
     * footers hold the user's reading groups from props.
     */
    private inner class UserEpoxyController(
        val context: Context,
        owner: LifecycleOwner
    ) : BaseConnectedPagedEpoxyController<UserProps, String>(owner) {

        /**
         * Returns the model without adding it, because the paging base places item models itself.
         * The id includes the whole params' toString, so any filter change gives every course card
         * a new id.
         */
        private fun addCourseFilter(
            courseId: String,
            isSelected: Boolean
        ): CourseCardBinder {
            val model = CourseCardBinder(
                owner,
                data = CourseData(courseId).apply {
                    // The callback receives the clicked course id and toggles it in the course
                    // filters, then forces a rebuild so the paged cards are rebuilt with the new
                    // selection.
                    callback = { clickedCourseId ->
                        readingActivityParams = readingActivityParams.addOrRemoveCourseFilters(
                            courseId = clickedCourseId
                        )
                        requestForcedModelBuild()
                    }
                },
                isSelected = isSelected
            )

            model.id(courseId, readingActivityParams.toString())

            return model
        }

        /**
         * Unlike addCourseFilter, this adds the group row to the controller directly, since groups
         * live in the footer and not in the paged items.
         */
        private fun addGroupFilter(
            group: Group,
            isSelected: Boolean
        ) {
            GroupViewItem(
                owner,
                data = GroupViewData(group.id)
                    .apply {
                        onClick = { groupId ->
                            readingActivityParams = readingActivityParams.addOrRemoveGroupsFilters(
                                groupId = groupId
                            )
                            requestForcedModelBuild()
                        }
                    },
                isSelected = isSelected
            )
                .id(group.id, isSelected.toString())
                .addTo(this)
        }

        /**
         * Groups appear after the paged courses; nothing is added beyond the base footer when the
         * user has no groups or none are in state.
         */
        override fun addFooterModels(totalCount: Int) {
            super.addFooterModels(totalCount)
            // The local copy lets the compiler smart-cast props.groups to non-null after the
            // isNullOrEmpty check, which a property read again on each access would not allow.
            val props = props
            if (props.groups.isNullOrEmpty()) {
                return
            }
            // The plural is picked by the group count, so one group and three groups get their own
            // quantity strings.
            SectionMediumModel(
                SectionMedium.Data(
                    title = context.resources.getQuantityString(
                        R.plurals.groups,
                        props.groups.size
                    )
                )
            ).addTo(this)
            props.groups.forEach { group ->
                addGroupFilter(group, readingActivityParams.groupIds.contains(group.id))
            }
        }

        /**
         * The filters come first so they stay above the course list; the count header is skipped
         * when totalCount is zero and, for example, uses quantity 3 when the user has three
         * courses.
         */
        override fun addHeaderModels(totalCount: Int) {
            super.addHeaderModels(totalCount)
            buildFilters(this, context)
            if (totalCount > 0) {
                SectionMediumModel(
                    SectionMedium.Data(title = context.resources.getQuantityString(R.plurals.headerCount, totalCount))
                ).addTo(this)
            }
        }

        /**
         * Loads the user's course ids ordered by latest activity; the cast holds because this
         * controller is only created for user sources.
         */
        override fun buildDataSourceFactory(): DataSource.Factory<Int, String> {
            return DataSources.userCourses(
                owner = owner,
                userId = (readingActivityParams.readingActivitySource as ReadingActivitySource.User).userId,
                sort = Course.Sort.LatestActivity
            )
        }

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // Null items, such as paging placeholders, make require throw
            // IllegalArgumentException, so the data source is expected to deliver only loaded ids.
            require(item != null)
            return addCourseFilter(item, readingActivityParams.courseIds.contains(item))
        }

        override fun mapStateToProps(state: AppState): UserProps {
            return UserProps.create(
                state,
                readingActivityParams.readingActivitySource as ReadingActivitySource.User
            )
        }
    }

    /**
     * Not paged: each build draws the shared filters and then the course's teachers and students
     * from props.
     */
    private inner class CourseEpoxyController(
        val context: Context,
        owner: LifecycleOwner
    ) : BaseConnectedEpoxyController<CourseProps>(owner) {

        /**
         * userType decides which filter list a click toggles, and the id pairs the user with its
         * selection so a toggle replaces the row.
         */
        private fun addUserFilter(
            userId: String,
            userType: AccountType,
            isSelected: Boolean
        ) {
            UserCell2(
                owner,
                data = UserView.Data(userId)
                    .apply {
                        onClick = { clickedUserId ->
                            readingActivityParams = when (userType) {
                                AccountType.TEACHER -> readingActivityParams.addOrRemoveTeacherFilters(
                                    teacherId = clickedUserId
                                )
                                AccountType.STUDENT -> readingActivityParams.addOrRemoveStudentFilters(
                                    studentId = clickedUserId
                                )
                                else -> readingActivityParams
                            }
                            requestModelBuild()
                        }
                    },
                isSelected = isSelected
            )
                .id(userId, isSelected.toString())
                .addTo(this)
        }

        /**
         * A null list skips both its header and its rows, and the header only appears when the
         * list has at least one entry.
         */
        override fun buildModels() {
            buildFilters(this, context)
            props.teachers?.size?.let { size ->
                if (size >= 1) {
                    SectionMediumModel(
                        SectionMedium.Data(
                            title = context.resources.getQuantityString(R.plurals.teachers, size)
                        )
                    ).addTo(this)
                }
            }
            props.teachers?.forEach { userId ->
                addUserFilter(userId, AccountType.TEACHER, isSelected = readingActivityParams.teacherIds.contains(userId))
            }
            // Added on every build, even when both lists are null or empty.
            SpacerModel("Students Spacer", heightDp = 8f).addTo(this)
            props.students?.size?.let { size ->
                if (size >= 1) {
                    SectionMediumModel(
                        SectionMedium.Data(
                            title = context.resources.getQuantityString(R.plurals.students, size)
                        )
                    ).addTo(this)
                }
            }
            props.students?.forEach { userId ->
                addUserFilter(userId, AccountType.STUDENT, isSelected = readingActivityParams.studentIds.contains(userId))
            }
        }

        override fun mapStateToProps(state: AppState): CourseProps {
            return CourseProps.create(
                state,
                readingActivityParams.readingActivitySource as ReadingActivitySource.Course
            )
        }
    }

    companion object Factory {
        /**
         * Only forwards the params to the constructor.
         */
        fun create(readingActivityParams: ReadingActivityParams): FilterBottomSheetDialogFragment {
            return FilterBottomSheetDialogFragment(readingActivityParams)
        }
    }

    /**
     * Both lists are null when the course is not in state.
     */
    data class CourseProps(
        val teachers: List<String>?,
        val students: List<String>?
    ) {
        companion object Factory {
            fun create(state: AppState, readingActivitySource: ReadingActivitySource.Course): CourseProps {
                // Both lookups use the same course id, so teachers and students always come from
                // the same course entry, or are both null when it is missing.
                val course1 = state.courses.courses[readingActivitySource.courseId]
                val course2 = state.courses.courses[readingActivitySource.courseId]
                return CourseProps(
                    teachers = course1?.teacherIds,
                    students = course2?.studentIds
                )
            }
        }
    }

    /**
     * groups defaults to null, which the footer treats the same as an empty list.
     */
    data class UserProps(
        val groups: List<Group>? = null
    ) {
        companion object Factory {
            fun create(state: AppState, readingActivitySource: ReadingActivitySource.User): UserProps {
                // A user missing from state yields null groups, so the footer adds no groups
                // section.
                val user = state.users.objects[readingActivitySource.userId]
                return UserProps(
                    groups = user?.readingGroups
                )
            }
        }
    }
}
