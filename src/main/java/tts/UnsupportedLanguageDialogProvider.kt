/*
 * Supplies the dialog that TtsController shows, only on a new engine's first language setup, when
 * the engine reports the requested language as not supported. A new fragment is built on each
 * invoke.
 */
package tts

import androidx.appcompat.app.AlertDialog
import com.garvira.android.R
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.TtsAction

object UnsupportedLanguageDialogProvider : () -> FeedbackAction.ShowDialog.DialogFragment {
  class UnsupportedLanguageDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
      // OK only dismisses, with a null listener. The neutral button dispatches
      // TtsAction.OpenSystemSettings.
      builder.setTitle(R.string.tts_unsupported_language_title).setMessage(R.string.tts_unsupported_language_message).setPositiveButton(R.string.ok, null)
        .setNeutralButton(R.string.tts_open_settings) { _, _ -> store.dispatch(TtsAction.OpenSystemSettings) }
    }
  }

  override fun invoke(): FeedbackAction.ShowDialog.DialogFragment = UnsupportedLanguageDialogFragment()
}
