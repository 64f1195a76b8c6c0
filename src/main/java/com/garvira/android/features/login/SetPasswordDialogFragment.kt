/*
 * Lets the signed-in user save a new password from a dialog. The field's Go action and the save
 * button start the same save, which dispatches a user update to the store and waits for it. If the
 * arguments hold a one-time token, the save then deletes that token and waits again. Only after
 * both does the dialog dismiss. While the requests run, the button is disabled and a progress bar
 * is shown; a failure puts the error on the field and restores both.
 */
package com.garvira.android.features.login

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.network.ApiException
import app.network.messageFor
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.ui.base.BaseDialogFragment
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Lets the signed-in user choose a password, from the account settings or from a set-password
 * sign-in link; the link's one-time token is deleted once the password is saved.
 */
class SetPasswordDialogFragment : BaseDialogFragment(R.layout.dialog_set_password) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pressing the keyboard's Go action saves exactly as the save button does.
        view.findViewById<FormField>(R.id.passwordField).configure(
            labelTextResId = R.string.password_input_label,
            inputHintResId = R.string.password_input_placeholder,
            messageTextResId = R.string.password_help,
            type = FormField.InputType.PASSWORD,
            action = FormField.ImeAction.Go(::savePassword),
        )
        view.findViewById<MaterialButton>(R.id.saveButton).setOnClickListener { savePassword() }
    }

    private fun savePassword() {
        // The save needs a view, a signed-in user id and a non-blank password; if any is missing
        // the call returns silently, with no error shown.
        val rootView = view ?: return
        val userId = store.state.auth.id ?: return
        val password = rootView.findViewById<FormField>(R.id.passwordField).input.text.toString()
        if (password.isBlank()) return
        // Launched in the view's lifecycle scope, so the save is cancelled when the dialog's view
        // is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            rootView.findViewById<MaterialButton>(R.id.saveButton).isEnabled = false
            rootView.findViewById<ProgressBar>(R.id.progressBar).isVisible = true
            try {
                UserRequests.Update(userId, password = password).apply {
                    store.dispatch(this)
                    awaitCompletion()
                }
                // The token is deleted only after the update has completed. If waiting for the
                // deletion throws, the error appears on the field even though the password was
                // already saved.
                arguments?.getString(KEY_TOKEN)?.let { token ->
                    AuthRequests.DeleteOneTimeToken(token).apply {
                        store.dispatch(this)
                        awaitCompletion()
                    }
                }
                // Allowing state loss lets the dialog close even when the requests finish after
                // its state has been saved.
                dismissAllowingStateLoss()
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so the coroutine ends, instead of writing an error into
                // a view that is going away.
                throw cancellation
            } catch (exception: Exception) {
                // An ApiException supplies its own message; any other exception shows the generic
                // error.
                rootView.findViewById<FormField>(R.id.passwordField).status = FormField.Status.Error(
                    (exception as? ApiException)?.messageFor(rootView.context) ?: getString(R.string.generic_error)
                )
                rootView.findViewById<MaterialButton>(R.id.saveButton).isEnabled = true
                rootView.findViewById<ProgressBar>(R.id.progressBar).isVisible = false
            }
        }
    }

    companion object {
        private const val KEY_TOKEN = "one_time_token"

        /** [token]: the one-time token of the sign-in link that opens the dialog, if any. */
        fun createArguments(token: String?) = Bundle().apply { putString(KEY_TOKEN, token) }
    }
}
