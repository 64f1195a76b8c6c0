package tts

import androidx.appcompat.app.AlertDialog
import com.garvira.android.R.string as StringRes2
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.TtsAction

/**
 * Supplies the dialog offered when the requested language lacks voice data. It is used by
 * TtsController only on first engine init.
 */
object InstallDataDialogProvider : () -> FeedbackAction.ShowDialog.DialogFragment {
  class InstallDataDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
      // Installing is delegated to the store via TtsAction.InstallTtsData. Cancel just dismisses.
      builder.setTitle(StringRes2.tts_missing_data_title).setMessage(StringRes2.tts_missing_data_message).setPositiveButton(StringRes2.tts_install_data) { _, _ ->
        store.dispatch(TtsAction.InstallTtsData)
      }.setNegativeButton(StringRes2.cancel, null)
    }
  }

  override fun invoke(): FeedbackAction.ShowDialog.DialogFragment = InstallDataDialogFragment()
}
