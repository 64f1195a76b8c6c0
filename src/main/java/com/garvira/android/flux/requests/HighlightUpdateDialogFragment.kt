/*
 * Shows the alert used when a quote highlight update fails, with a title and a confirm button that
 * has no listener of its own.
 */
package com.garvira.android.flux.requests

import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.R.string as Strings

class HighlightUpdateDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder
            .setTitle(Strings.highlightUpdateErrorTitle)
            .setPositiveButton(Strings.highlightUpdateErrorConfirm, null)
    }
}
