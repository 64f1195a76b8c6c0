/*
 * Shows the students enrolled in one course as a list, or an empty-state placeholder when the
 * course has none. The fragment maps app state to Props: the course found under the id in its
 * arguments, plus the signed-in user's id. Each render hands those props to an Epoxy controller,
 * whose setter asks for a model rebuild. The controller is created lazily on first use, so the
 * course id must already be in the arguments by then. The adapter is attached to the recycler view
 * in onViewStateRestored, right after the controller restores its saved state.
 */
package com.garvira.android.features.courses

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.UserCell
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.setCourseId
import com.garvira.android.features.group.activities.AddMembersActivity
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreFragment

class CourseMembersFragment: StoreFragment<CourseMembersFragment.Props>() {

    //region Fragment lifecycle

    companion object Factory {
        /**
         * Stores the course id in the fragment arguments. Build the fragment through this, because
         * courseId throws when that argument is absent.
         */
        fun create(courseId: String): CourseMembersFragment {
            val fragment = CourseMembersFragment()
            val args = Bundle()
            args.setCourseId(courseId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Read again on every access; throws IllegalStateException when the arguments or the course id
     * are missing.
     */
    private val courseId: String
        get() = arguments?.getCourseId() ?: throw IllegalStateException()

    /**
     * Lazy, so the controller is built on first use, after the arguments exist, and the same
     * instance is then kept for the fragment's life.
     */
    private val controllerLazy = lazy { CourseMembersEpoxyController(this, courseId) }
    private val controller: CourseMembersEpoxyController
        get() = controllerLazy.value

    override fun mapStateToProps(state: AppState): Props {
        return Props.create(state, courseId)
    }

    override fun render(newProps: Props, oldProps: Props?) {
        controller.props = newProps
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.fragmentRecycler, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the controller's state alongside the fragment's own.
        controller.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The controller's state is restored before its adapter is attached to the list.
        controller.onRestoreInstanceState(savedInstanceState)
        view?.findViewById<RecyclerView>(Ids.recyclerView)?.adapter = controller.adapter
    }

    //endregion

    data class Props(
        val course: Course?,
        val currentUserId: String?
    ) {
        companion object Factory {
            /**
             * course is null while the state has no entry for courseId, and buildModels then adds
             * no rows.
             */
            fun create(state: AppState, courseId: String): Props {
                return Props(
                    course = state.courses.courses[courseId],
                    currentUserId = state.auth.id
                )
            }
        }
    }

    class CourseMembersEpoxyController(
        private val owner: LifecycleOwner,
        private val courseId: String
    ): BaseEpoxyController() {

        /**
         * Every assignment triggers a rebuild, even when the new props equal the old ones.
         */
        var props: Props? = null
            set(value) {
                field = value
                requestModelBuild()
            }

        override fun buildModels() {
            // Nothing is built until both props and course are present, so the list stays empty
            // until the course is in the state.
            val props = this.props ?: return
            val course = props.course ?: return

            val studentIds = course.studentIds
            // Editing needs an edit permission and no grantType. For example, can.edit true with a
            // grantType set gives a read-only list: no placeholder subtitle, no button, and INFO
            // cells.
            val canEdit = course.can?.edit == true && course.grantType == null

            // The placeholder appears only for a known, empty list. A null studentIds falls
            // through to the else branch, where the safe-call forEach adds no rows.
            if (studentIds?.isEmpty() == true) {
                // Subtitle 0 and a null button are used when the course is not editable or its
                // kind is neither PREMIUM nor FREEMIUM.
                val placeholder = EmptyDataSourcePlaceholder.Data(
                    titleResId = Strings.courseMembersEmptyTitle,
                    subtitleResId = if (canEdit) when (course.kind) {
                        Course.Kind.PREMIUM -> Strings.courseMembersEmptyPremiumSubtitle
                        Course.Kind.FREEMIUM -> Strings.courseMembersEmptyFreemiumSubtitle
                        else -> 0
                    } else 0,
                    imageResId = Drawables.courseMembersEmptyImage,
                    button1 = if (canEdit) when (course.kind) {
                        Course.Kind.PREMIUM -> EmptyDataSourcePlaceholder.ButtonData(Strings.courseMembersAddButton)
                                .apply {
                                    listener = {
                                        // Opens the add-members screen for this course,
                                        // searching the course's school.
                                        AddMembersActivity.start(it, courseId = courseId, accountId = course.school?.id)
                                    }
                                }
                        // For FREEMIUM courses, the button opens the course's web page, built from
                        // the courseUrl format string with the course slug.
                        Course.Kind.FREEMIUM -> EmptyDataSourcePlaceholder.ButtonData(Strings.courseMembersFreemiumButton)
                                .apply {
                                    listener = {
                                        it.startActivity(Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(it.getString(Strings.courseUrl, course.slug))
                                        ))
                                    }
                                }
                        else -> null
                    } else null
                )

                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(placeholder).addTo(this)
            }
            else {
                // One cell per student id. The cell offers removal only when the course is
                // editable.
                studentIds?.forEach {
                    val cellData = UserCell.CellData(
                        userId = it,
                        mode = if (canEdit) UserCell.Mode.REMOVE else UserCell.Mode.INFO,
                        courseId = courseId,
                        currentUserId = props.currentUserId
                    )

                    UserCell.UserCellConnector(owner, cellData).addTo(this)
                }
            }
        }
    }
}
