/*
 * Builds a dialog asking the user to email for more information: the message names the auth
 * state's contact email, Mail calls contactUs, and Cancel only dismisses.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.contactUs
import com.garvira.android.flux.states.AppState
import com.garvira.android.R

/**
 * Asks the user to email for more information, showing the contact address from the auth state.
 */
class ContactUsDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        // Assumes the store's state is an AppState; any other type throws a ClassCastException
        // here.
        val state = store.state

        // The address is read once, when the dialog is built, so later state changes don't update
        // the message.
        builder.setTitle(R.string.title_more_information_needed)
                .setMessage(getString(R.string.text_contact_us_for_more_info, state.auth.contactEmail))
                .setPositiveButton(R.string.label_mail) { _, _ ->
                    contactUs()
                }
                .setNegativeButton(android.R.string.cancel, null)
    }
}
