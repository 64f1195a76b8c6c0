/*
 * Supplies the dialog shown when the speech engine reports missing language data. TtsController
 * passes this object to FeedbackAction.ShowDialog, and each invoke builds a new fragment.
 */
package tts

import androidx.appcompat.app.AlertDialog
import com.garvira.android.R
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.TtsAction

object InstallDataDialogProvider : () -> FeedbackAction.ShowDialog.DialogFragment {
  class InstallDataDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
      // Only the positive button does work, by dispatching TtsAction.InstallTtsData. Cancel has a
      // null listener, so it only dismisses the dialog.
      builder.setTitle(R.string.tts_missing_data_title).setMessage(R.string.tts_missing_data_message).setPositiveButton(R.string.tts_install_data) { _, _ ->
        store.dispatch(TtsAction.InstallTtsData)
      }.setNegativeButton(R.string.cancel, null)
    }
  }

  override fun invoke(): FeedbackAction.ShowDialog.DialogFragment = InstallDataDialogFragment()
}
