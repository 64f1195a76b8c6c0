/*
 * Shows a permission rationale dialog built from the fragment arguments: resource ids for the
 * title, icon and message, the permissions, a request code and an optional fragment id.
 * setupAlertDialog reads all arguments, inflates the dialog layout from the current activity,
 * fills in its icon and message, then sets the title, view and buttons on the builder. OK requests
 * the permissions through the fragment with that id, or else through the activity; Cancel only
 * dismisses.
 */
package com.garvira.android.flux.actions

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.R

/**
 * Builds a permission rationale dialog whose OK button requests the permissions passed in the
 * arguments.
 */
class AskForPermissionDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        // Any missing argument or view leaves the builder untouched, so the dialog shows without
        // title, view or buttons.
        val messageResId = arguments?.getInt("message_res_id") ?: return
        val iconResId = arguments?.getInt("icon_res_id") ?: return
        val titleResId = arguments?.getInt("title_res_id") ?: return
        // Optional: without a fragment id the activity always makes the request.
        val fragmentId = arguments?.takeIf { it.containsKey("fragment_id") }?.getInt("fragment_id")
        val permissions = arguments?.getStringArray("permission_key") ?: return
        val requestCode = arguments?.getInt("request_code_key") ?: return
        // Only the UI part of the store's state is read here, for the current activity's layout
        // inflater.
        val state = store.state
        val inflater = state.ui.currentActivity?.layoutInflater ?: return
        // Inflated with no parent, since the builder's setView attaches it to the dialog.
        val dialogView = inflater.inflate(R.layout.dialog_ask_permission, null) ?: return
        val activity = dialogView.context.findAppCompatActivity() ?: return

        dialogView.findViewById<TextView>(R.id.dialogMessageTextView)?.text = getString(messageResId)
        dialogView.findViewById<ImageView>(R.id.dialogIconImageView)?.setImageResource(iconResId)

        builder.setTitle(getString(titleResId))
                .setView(dialogView)
                .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                    // Let the given fragment request the permissions if it exists, else the activity does
                    var hasBeenHandledByFragment = false
                    // The fragment is used only if it is still attached to this activity's
                    // fragment manager, so its own permission callback receives the result.
                    if (fragmentId != null) {
                        activity.supportFragmentManager.findFragmentById(fragmentId)?.let {
                            hasBeenHandledByFragment = true
                            // Fragment.requestPermissions sends the result to that fragment's
                            // onRequestPermissionsResult, not to the activity's.
                            it.requestPermissions(permissions, requestCode)
                        }
                    }

                    // Falls back to the activity when no fragment id was given or no fragment with
                    // that id was found.
                    if (!hasBeenHandledByFragment) {
                        // The result then goes to the activity's onRequestPermissionsResult with
                        // the same request code.
                        ActivityCompat.requestPermissions(activity, permissions, requestCode)
                    }
                }
                .setNegativeButton(getString(R.string.label_cancel), null)
    }
}
