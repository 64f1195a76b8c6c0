/*
 * Shows a dialog that collects a username and password, dispatches an AuthenticateCned request to
 * the store, and closes itself once that request finishes without error. onViewCreated sets up the
 * header and both form fields, and it wires the sign-in button and the password field's Go action
 * to performSignIn. performSignIn reads the fields and hides the keyboard. It then runs the
 * request in a coroutine tied to the view lifecycle, moving the UI between the private Loading and
 * Input states through renderState. A failure becomes an Input state that carries an error for one
 * of the two fields.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.garvira.android.components.FormField
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.ui.base.BaseDialogFragment
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import app.network.ApiException
import app.network.messageFor
import com.garvira.android.R

class CnedAuthDialogFragment : BaseDialogFragment(R.layout.dialog_cned_auth) {

    companion object

    /**
     * Loading disables the button and shows the spinner. Input enables the button and can carry
     * one error message per field, where null means no error.
     */
    private sealed class SignInState {
        object Loading : SignInState()
        data class Input(
            val usernameError: CharSequence? = null,
            val passwordError: CharSequence? = null,
        ) : SignInState()
    }

    // region Rendering
    private fun renderState(state: SignInState) {
        // Returns without effect when there is no view, for example after onDestroyView.
        val rootView = view ?: return
        (state as? SignInState.Input).let { inputState ->
            rootView.findViewById<FormField>(R.id.usernameField).status = inputState?.usernameError?.let {
                FormField.Status.Error(it)
            }
        }
        (state as? SignInState.Input).let { inputState ->
            rootView.findViewById<FormField>(R.id.passwordField).status = inputState?.passwordError?.let {
                FormField.Status.Error(it)
            }
        }
        rootView.findViewById<MaterialButton>(R.id.signInButton).isEnabled = state is SignInState.Input
        rootView.findViewById<ProgressBar>(R.id.signInSpinner).isVisible =
            state is SignInState.Loading
    }
    // endregion

    // region Actions
    private fun performSignIn() {
        // Does nothing if there is no view. A null text becomes an empty string, so empty
        // credentials are still sent.
        val rootView = view ?: return
        val username = rootView.findViewById<FormField>(R.id.usernameField).input.text?.toString().orEmpty()
        val password = rootView.findViewById<FormField>(R.id.passwordField).input.text?.toString().orEmpty()
        rootView.clearFocusAndHideKeyboard()
        // The coroutine is cancelled when the view is destroyed. The CancellationException catch
        // comes before the general Exception catch, so a cancellation never turns into an error
        // message.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                renderState(SignInState.Loading)
                // The request is dispatched to the store and then awaited. The dialog is dismissed
                // only if awaitCompletion returns without throwing.
                AuthRequests.AuthenticateCned(username, password).apply {
                    store.dispatch(this)
                    awaitCompletion()
                }
                // dismissAllowingStateLoss lets the dismissal go through even after the fragment's
                // state has been saved.
                dismissAllowingStateLoss()
            } catch (cancellation: CancellationException) {
                // no-op
            } catch (exception: Exception) {
                renderState(
                    if (exception is ApiException) {
                        val context = rootView.context
                        // An ApiException whose apiField is "password" puts its message under the
                        // password field. Any other apiField, including null, puts the message
                        // under the username field.
                        if (exception.apiField == "password") {
                            SignInState.Input(passwordError = exception.messageFor(context))
                        } else {
                            SignInState.Input(usernameError = exception.messageFor(context))
                        }
                    } else {
                        // Any exception that is not an ApiException shows the generic error string
                        // under the username field.
                        SignInState.Input(
                            usernameError = rootView.resources.getString(R.string.generic_error),
                        )
                    }
                )
            }
        }
    }
    // endregion

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SectionMedium>(R.id.headerSection).bind(
            SectionMedium.Data(
                titleResId = R.string.cned_auth_title,
                backgroundResId = R.color.section_background,
            )
        )
        view.findViewById<FormField>(R.id.usernameField).apply {
            configure(
                inputHintResId = R.string.username_hint,
                messageTextResId = R.string.cned_username_help,
                type = FormField.InputType.USERNAME,
                action = FormField.ImeAction.Next,
            )
        }
        view.findViewById<FormField>(R.id.passwordField).apply {
            configure(
                inputHintResId = R.string.password_hint,
                messageTextResId = R.string.cned_password_help,
                type = FormField.InputType.PASSWORD,
                action = FormField.ImeAction.Go {
                    // The keyboard's Go action on the password field submits the same way as the
                    // sign-in button.
                    performSignIn()
                },
            )
        }
        view.findViewById<MaterialButton>(R.id.signInButton).setOnClickListener {
            performSignIn()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
