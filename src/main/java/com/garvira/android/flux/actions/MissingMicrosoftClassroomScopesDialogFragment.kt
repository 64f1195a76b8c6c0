/*
 * Prompts for missing Microsoft Classroom scopes and runs the Microsoft sign-in from the dialog
 * itself. The result comes back through onActivityResult, which passes it to the sign-in result
 * handler and then dismisses the dialog.
 */
package com.garvira.android.flux.actions

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.auth.login.onMicrosoftSilentResult as handleMicrosoftSignInResult
import app.auth.login.startMicrosoftSignInFromFragment
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import app.core.AppConfig
import app.core.RequestCode
import com.garvira.android.R.string as Strings

class MissingMicrosoftClassroomScopesDialogFragment : DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setMessage(Strings.missingMicrosoftClassroomScopesMessage)
        // The null listener is a placeholder. onResume installs the real one so a tap does not
        // close the dialog.
        builder.setPositiveButton(Strings.missingScopesPositive, null)
        builder.setNegativeButton(Strings.cancel, null)
    }

    override fun onResume() {
        super.onResume()

        // The dialog stays open during sign-in and is dismissed once the result arrives.
        (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // A fresh auth config that includes the scopes is built on each tap.
            startMicrosoftSignInFromFragment(
                AppConfig.buildMicrosoftAuthConfigWithScopes()
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the Microsoft auth code is handled here. Any other code goes to the base class, and
        // the dialog stays open.
        if (requestCode == RequestCode.MICROSOFT_AUTH.toRequestCode()) {
            handleMicrosoftSignInResult(
                resultCode,
                data
            )
            dismiss()
        } else super.onActivityResult(requestCode, resultCode, data)
    }
}
