/*
 * Builds a cancelable dialog whose positive button opens the app's settings screen through
 * openAppSettings on the builder's context, while the negative button only closes it.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.openAppSettings
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import com.garvira.android.R.string as Strings

class DownloadOnWifiOnlyDialogFragment : DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setMessage(Strings.downloadOnWifiOnlyMessage)
        builder.setPositiveButton(Strings.downloadOnWifiOnlyPositive) { _, _ -> builder.context.openAppSettings() }
        // The empty listener adds no action, so tapping the button just dismisses the dialog.
        builder.setNegativeButton(Strings.downloadOnWifiOnlyNegative) { _, _ -> }
        builder.setCancelable(true)
    }
}
