/*
 * Tells the user that Google Classroom scopes are missing. The positive button starts Google
 * sign-in from this fragment under a dedicated request code, and the negative button only closes
 * the dialog.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import app.core.RequestCode
import com.garvira.android.R.string as Strings

class MissingGoogleClassroomScopesDialogFragment : DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setMessage(Strings.missingGoogleClassroomScopesMessage)
        builder.setPositiveButton(Strings.missingScopesPositive) { _, _ ->
            googleSignInProxy.startSignIn(this, RequestCode.REQUEST_GOOGLE_CLASSROOM_SCOPES.toRequestCode())
        }
        builder.setNegativeButton(Strings.cancel, null)
    }
}
