/*
 * Asks the user to confirm an article upload. On yes it dispatches an upload request carrying the
 * "url" argument, or an empty string if that argument is missing; on no it just closes.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.R

class UploadArticleDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun setupAlertDialog(builder: AlertDialog.Builder) {
    builder
      .setTitle(getString(R.string.uploadArticleTitle))
      .setMessage(getString(R.string.uploadArticleMessage))
      .setPositiveButton(getString(android.R.string.yes)) { _, _ ->
        val url = arguments?.getString("url") ?: ""
        store.dispatch(FormsRequests.UploadArticle(url))
      }
      .setNegativeButton(android.R.string.no, null)
  }
}
