/*
 * A paged Epoxy controller that lists a school's classrooms. The data source factory supplies
 * course IDs, and each one becomes a course cell in Open mode. Props mapped from the app state
 * decide whether a "create classroom" cell is added after the list. The click handler checks the
 * school's subscription, then either shows a snackbar or logs the click and opens classroom
 * creation.
 */
package com.garvira.android.features.schools.controllers

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.components.CourseCells.Data as CourseCellData
import com.garvira.android.components.CourseCells.Mode as CourseCellMode
import com.garvira.android.components.CourseCells.Cell as CourseCellModel
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Features
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.PagedDataSourceFactory

class SchoolCoursesEpoxyController(owner: LifecycleOwner, private val schoolId: String) : BaseConnectedPagedEpoxyController<SchoolCoursesEpoxyController.Props, String>(owner) {

    /**
     * The base footer models are added first, and the create cell, when allowed, goes after them.
     */
    override fun addFooterModels(currentPosition: Int) {
        super.addFooterModels(currentPosition)

        if (props.canCreateClassroom) {
            CourseCellModel(
                owner,
                CourseCellData(
                    mode = CourseCellMode.CreateClassroom(
                        onCreateClassroomClick = {
                            if (props.isSubscriptionExpired) {
                                store.dispatch(FeedbackAction.ShowSnackbar(R.string.free_trial_expired))
                            } else {
                                eventReporter.logEvent("Click Create Classroom", mapOf("source" to "School"))
                                it.openCreateClassroom(schoolId = schoolId)
                            }
                        }
                    )
                )
            ).id("CreateClassroom").addTo(this)
        }
    }

    protected override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
        return DataSources.classrooms(owner, schoolId)
    }

    /**
     * The item is passed through as the courseId even when it is null.
     */
    override fun buildItemModel(currentPosition: Int, item: String?): CourseCellModel {
        return CourseCellModel(
            owner,
            CourseCellData(
                courseId = item,
                mode = CourseCellMode.Open
            )
        )
    }

    /**
     * canCreateClassroom needs all three: a teacher account, membership in this school, and the
     * CREATE_COURSE feature. If the school is not in state, both flags are false.
     */
    override fun mapStateToProps(state: AppState): Props {
        return Props(
            canCreateClassroom = state.currentUser?.accountType == AccountType.TEACHER &&
                    state.schools.schools[schoolId]?.me?.member == true && state.currentUser.hasFeature(Features.CREATE_COURSE),
            isSubscriptionExpired = state.schools.schools[schoolId]?.subscription?.isExpired() == true
        )
    }

    data class Props(val canCreateClassroom: Boolean, val isSubscriptionExpired: Boolean)
}
