/*
 * Shows an update dialog the user cannot get past. The positive button opens the store page, and
 * because its listener is swapped in onStart, the dialog stays open after the tap.
 */
package com.garvira.android.flux.actions

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.garvira.android.app.MainApplication
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import com.garvira.android.R.string as Strings

class ForcedUpdateDialogFragment : DialogFragment() {
    /**
     * Overrides the base class flag to false for this dialog.
     */
    override val allowsBack: Boolean = false

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder
                .setTitle(Strings.forcedUpdateTitle)
                .setMessage(Strings.forcedUpdateMessage)
                .setPositiveButton(Strings.forcedUpdatePositive, null)
    }

    override fun onStart() {
        // The button exists only once the dialog is shown, which happens inside super.onStart, so
        // the listener must be set after that call.
        super.onStart()

        // Replaces the button's click listener so that tapping it does not dismiss the dialog.
        (dialog as AlertDialog).
        getButton(DialogInterface.BUTTON_POSITIVE).
        setOnClickListener {
            MainApplication.instance.openStorePage()
        }
    }
}
