/*
 * Shows the email sign-up form, renders it from the auth part of the store, and submits new
 * accounts as an AuthenticatePassword request. onCreate subscribes renderState to state.auth, so
 * each auth change re-renders the field errors, the general error label, the contact text and the
 * enabled or busy state. Renders that arrive when there is no view are skipped. onViewCreated sets
 * up the three fields, prefills the email from state.auth.signUpEmail and wires the buttons; the
 * sign-in button dispatches ShowSignInSelector. submitSignUp reads the fields and dispatches the
 * request, and the request's progress and errors come back only through the store subscription.
 */
package com.garvira.android.features.login.fragments

import org.rekotlin.Action
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.garvira.android.components.FormField
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.models.UserName
import com.garvira.android.network.models.AuthProvider
import app.markup.StringFormatter
import app.auth.login.LoginLinkHandler
import com.garvira.android.R

class SignUpFragment : BaseLoginFragment() {

    /**
     * Created on first use, since requireContext only works once the fragment is attached. It is
     * passed to formatWithLinks for both the links label and the contact label.
     */
    private val helper by lazy { LoginLinkHandler(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription starts in onCreate, before any view exists, so renderState has to cope
        // with a missing view. The second lambda argument is ignored.
        store.connect(this, { it.auth }) { state, _ -> renderState(state) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // LinkMovementMethod makes the link spans produced by formatWithLinks clickable.
        view.findViewById<TextView>(R.id.linksLabel)
            .setMovementMethod(LinkMovementMethod())
        view.findViewById<TextView>(R.id.linksLabel).text =
            StringFormatter.formatWithLinks(this, R.string.sign_up_links, helper)

        view.findViewById<FormField>(R.id.emailField).apply {
            configure(
                inputHintResId = R.string.email_hint,
                messageTextResId = R.string.email_help,
                type = FormField.InputType.EMAIL,
                action = FormField.ImeAction.Next,
            )
            // Prefills the email with any address already held in state.auth.signUpEmail, or
            // leaves it empty when that value is null.
            input.setText(
                store.state.auth.signUpEmail.orEmpty(),
                TextView.BufferType.EDITABLE
            )
        }
        view.findViewById<FormField>(R.id.usernameField).apply {
            configure(
                inputHintResId = R.string.username_hint,
                messageTextResId = R.string.username_help,
                type = FormField.InputType.USERNAME,
                action = FormField.ImeAction.Next,
            )
        }
        view.findViewById<FormField>(R.id.passwordField).apply {
            configure(
                inputHintResId = R.string.password_hint,
                messageTextResId = R.string.password_help,
                type = FormField.InputType.PASSWORD,
                action = FormField.ImeAction.Go {
                    // The Go action on the password field submits the same way as the sign-up
                    // button.
                    submitSignUp()
                },
            )
        }

        view.findViewById<Button>(R.id.signUpButton).setOnClickListener {
            submitSignUp()
        }

        view.findViewById<Button>(R.id.signInButton).setOnClickListener {
            store.dispatch(AuthActions.ShowSignInSelector)
        }
        // Only the movement method is set here. The contact text is rebuilt in renderState because
        // it depends on state.contactEmail.
        view.findViewById<TextView>(R.id.contactLabel)
            .setMovementMethod(LinkMovementMethod())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each call returns a new ShowEmailSignUpInput action for this screen.
     */
    override fun getInitialAction(): Action {
        return AuthActions.ShowEmailSignUpInput()
    }

    // region Rendering

    private fun renderState(state: AuthState) {
        // Returns early when the store emits before onCreateView or after onDestroyView.
        val rootView = view ?: return

        if (state.errorMessage != null) {
            // errorField decides where errorMessage appears. The values "username", "email" and
            // "password" mark that field as an error and clear the other two fields and the label.
            // Any other value, including null, puts the message in the label and clears all three
            // fields. For example, errorField "email" with the message "taken" flags only the
            // email field and hides the label.
            when (state.errorField) {
                "username" -> {
                    rootView.findViewById<FormField>(R.id.usernameField).status =
                        FormField.Status.Error(state.errorMessage)
                    rootView.findViewById<FormField>(R.id.emailField).status = null
                    rootView.findViewById<FormField>(R.id.passwordField).status = null
                    rootView.findViewById<TextView>(R.id.errorLabel).text = null
                }
                "email" -> {
                    rootView.findViewById<FormField>(R.id.emailField).status = FormField.Status.Error(state.errorMessage)
                    rootView.findViewById<FormField>(R.id.usernameField).status = null
                    rootView.findViewById<FormField>(R.id.passwordField).status = null
                    rootView.findViewById<TextView>(R.id.errorLabel).text = null
                }
                "password" -> {
                    rootView.findViewById<FormField>(R.id.passwordField).status = FormField.Status.Error(state.errorMessage)
                    rootView.findViewById<FormField>(R.id.emailField).status = null
                    rootView.findViewById<FormField>(R.id.usernameField).status = null
                    rootView.findViewById<TextView>(R.id.errorLabel).text = null
                }
                else -> {
                    rootView.findViewById<TextView>(R.id.errorLabel).text = state.errorMessage
                    rootView.findViewById<FormField>(R.id.emailField).status = null
                    rootView.findViewById<FormField>(R.id.usernameField).status = null
                    rootView.findViewById<FormField>(R.id.passwordField).status = null
                }
            }
        } else {
            // With no error message, every field status is cleared and the label is emptied.
            rootView.findViewById<FormField>(R.id.emailField).status = null
            rootView.findViewById<FormField>(R.id.usernameField).status = null
            rootView.findViewById<FormField>(R.id.passwordField).status = null
            rootView.findViewById<TextView>(R.id.errorLabel).text = ""
        }
        // Visibility follows the label text, so null or "" hides it. Only the fallback branch,
        // which writes the message into the label, makes it visible.
        rootView.findViewById<TextView>(R.id.errorLabel).isVisible =
            rootView.findViewById<TextView>(R.id.errorLabel).text.isNotEmpty()
        rootView.findViewById<TextView>(R.id.contactLabel).text =
            StringFormatter.formatWithLinks(this, R.string.contact_message, helper, state.contactEmail)

        // While the status is EMAIL_SIGN_UP_PENDING, the inputs and the sign-up button are
        // disabled and the spinner is shown, which blocks a second submission. Any other status
        // re-enables them and hides the spinner.
        when (state.loginStatus) {
            LoginStatus.EMAIL_SIGN_UP_PENDING -> {
                rootView.findViewById<FormField>(R.id.emailField).input.isEnabled = false
                rootView.findViewById<FormField>(R.id.usernameField).input.isEnabled = false
                rootView.findViewById<FormField>(R.id.passwordField).input.isEnabled = false
                rootView.findViewById<Button>(R.id.signUpButton).isEnabled = false
                rootView.findViewById<ProgressBar>(R.id.signUpSpinner).isVisible = true
            }
            else -> {
                rootView.findViewById<FormField>(R.id.emailField).input.isEnabled = true
                rootView.findViewById<FormField>(R.id.usernameField).input.isEnabled = true
                rootView.findViewById<FormField>(R.id.passwordField).input.isEnabled = true
                rootView.findViewById<Button>(R.id.signUpButton).isEnabled = true
                rootView.findViewById<ProgressBar>(R.id.signUpSpinner).isVisible = false
            }
        }
    }

    // endregion

    private fun submitSignUp() {
        val rootView = view ?: return
        // The click is logged before the fields are checked, so it is recorded even when the form
        // is incomplete and nothing is sent.
        eventReporter.logEvent(
            "Click Sign-Up",
            mapOf("provider" to AuthProvider.EMAIL.analyticsName),
        )
        val email = rootView.findViewById<FormField>(R.id.emailField).input.text.toString()
        val username = rootView.findViewById<FormField>(R.id.usernameField).input.text.toString()
        val password = rootView.findViewById<FormField>(R.id.passwordField).input.text.toString()
        // Submits only when all three fields are non-blank; otherwise it returns silently and
        // shows no error. The display name is built from the username, and the terms-of-use
        // version is read from the current auth state.
        if (password.isNotBlank() && username.isNotBlank() && email.isNotBlank()) {
            store.dispatch(
                AuthRequests.AuthenticatePassword(
                    username = username,
                    password = password,
                    name = UserName(username),
                    email = email,
                    termsOfUseVersion = store.state.auth.termsOfUseVersion,
                ),
            )
        }
    }
}
