/*
 * Builds the report-content dialog. It inflates the report layout, reads the reported target from
 * the "target" argument as JSON, and fills a spinner with report reasons. When the user confirms,
 * the selected reason and the typed details are packed into a Report and dispatched to the store
 * together with the target. Cancel only closes the dialog.
 */
package com.garvira.android.flux.actions

import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.getLayoutInflater
import com.garvira.android.models.Report
import com.garvira.android.models.ReportReason
import com.garvira.android.ui.GarviraEditText
import com.google.gson.Gson
import com.garvira.android.R

class ReportContentDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun setupAlertDialog(builder: AlertDialog.Builder) {
    builder.context
      .getLayoutInflater()
      .inflate(R.layout.dialogReportContent, null)
      .apply {
        // The target is parsed once, when the dialog is built, so the confirm handler uses that
        // parsed value instead of reading the arguments again on each click.
        val target = Gson().fromJson(
          arguments?.getString("target"),
          FeedbackAction.ShowReportContentDialog.Target::class.java
        )

        val dropdown = findViewById<Spinner>(R.id.reportReasonSpinner)
        dropdown.adapter = FeedbackAction.ShowReportContentDialog.DropdownAdapter()

        builder
          .setTitle(getString(R.string.reportContentTitle))
          .setView(this)
          .setPositiveButton(getString(R.string.reportContentConfirm)) { _, _ ->
            // Nothing is reported when the target could not be read from the arguments
            if (target != null) {
              // The cast requires every item supplied by the dropdown adapter to be a
              // ReportReason; any other item type would throw here.
              val reason = (dropdown.selectedItem as ReportReason).reason
              val detail = findViewById<GarviraEditText>(R.id.reportDetailsInput).text.toString()
              val report = Report(reason, detail)
              store.dispatch(FeedbackAction.ShowReportContentDialog.ApiReport(target, report))
            }
          }
          .setNegativeButton(getString(R.string.cancel), null)
      }
  }
}
