/*
 * Supplies the generic speech error dialog, which TtsController shows after a failed init, an
 * utterance error, or an unexpected language status. A new fragment is built on each invoke.
 */
package tts

import androidx.appcompat.app.AlertDialog
import com.garvira.android.R
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.TtsAction

object TtsErrorDialogProvider : () -> FeedbackAction.ShowDialog.DialogFragment {
  class TtsErrorDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
      // OK only dismisses. The neutral button dispatches TtsAction.OpenSystemSettings.
      builder.setMessage(R.string.tts_error_message).setPositiveButton(R.string.ok, null)
        .setNeutralButton(R.string.tts_open_settings) { _, _ -> store.dispatch(TtsAction.OpenSystemSettings) }
    }
  }

  override fun invoke(): FeedbackAction.ShowDialog.DialogFragment = TtsErrorDialogFragment()
}
