/*
 * Suggests an update with a positive button that opens the store page and a neutral cancel button.
 * Both buttons use standard listeners, so either one closes the dialog.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.app.MainApplication
import com.garvira.android.flux.actions.FeedbackAction.ShowDialog.DialogFragment
import com.garvira.android.R.string as Strings

class RecommendedUpdateDialogFragment : DialogFragment() {
    /**
     * Overrides the base class flag to false, matching ForcedUpdateDialogFragment.
     */
    override val allowsBack = false

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder
                .setTitle(Strings.recommendedUpdateTitle)
                .setMessage(Strings.recommendedUpdateMessage)
                .setPositiveButton(Strings.recommendedUpdatePositive) { _, _ ->
                    MainApplication.instance.openStorePage()
                }
                .setNeutralButton(context?.getString(Strings.cancel), null)
    }
}
