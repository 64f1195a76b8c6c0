/*
 * Confirms removing a book from either a reading group or a course, depending on which id argument
 * is present. On confirmation it dispatches the matching removal request to the store.
 */
package com.garvira.android.flux.actions

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.R.string as Strings

class RemoveBookConfirmationDialogFragment : DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        val formId = arguments?.getString("form_id")
        // A missing "form_id" fails with IllegalStateException before any part of the dialog is
        // set up.
        check(formId != null)

        val groupId = arguments?.getString("group_id")
        val courseId = arguments?.getString("course_id")

        // The group takes precedence. With both "group_id" g1 and "course_id" c1, the group title
        // and message are shown.
        @StringRes val message = if (groupId != null) {
            builder.setTitle(Strings.removeBookFromGroupTitle)
            Strings.removeBookFromGroupMessage
        } else if (courseId != null) {
            builder.setTitle(Strings.removeBookFromCourseTitle)
            Strings.removeBookFromCourseMessage
        } else {
            // With neither id there is no target to remove from, so setup throws.
            throw IllegalStateException()
        }

        builder.setMessage(message)
        builder.setPositiveButton(Strings.removeBookPositive) { _, _ ->
            if (groupId != null) {
                store.dispatch(GroupsRequests.RemoveBookFromReadingGroup(groupId, formId))
            } else if (courseId != null) {
                store.dispatch(CoursesRequests.RemoveBookFromCourse(courseId, formId))
            }
        }
        builder.setNeutralButton(Strings.cancel, null)
    }
}
