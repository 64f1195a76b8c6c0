/*
 * Collects an account identifier and requests a password reset. In onCreate the fragment
 * subscribes to the auth slice of the app state and redraws the form, progress bar and error line
 * on each update. The submit button and the keyboard Go action share one path that dispatches
 * AuthRequests.ResetPassword. The form is locked only while the status is RESET_PASSWORD_PENDING,
 * so a finished or failed request hands control back to the user.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.garvira.android.components.FormField
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import app.core.AppConfig
import app.core.PrivacyLevel
import app.markup.getMarkupText as formatText
import com.garvira.android.R
import org.rekotlin.Action
import app.auth.login.LoginLinkHandler

class ForgotPasswordFragment : BaseLoginFragment() {

    override fun getInitialAction(): Action = AuthActions.ShowForgotPasswordInput

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.forgot_password, container, false)
        return view
    }

    /**
     * Reads widgets through requireView, so it needs the fragment's view to exist when it is
     * called.
     */
    private fun renderAuthState(authState: AuthState) {
        requireView().run {
            val loginStatus = authState.loginStatus
            when (loginStatus) {
                LoginStatus.RESET_PASSWORD_PENDING -> {
                    findViewById<FormField>(R.id.identifierField).input.isEnabled = false
                    findViewById<Button>(R.id.submit).isEnabled = false
                    findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.VISIBLE)
                }
                else -> {
                    findViewById<FormField>(R.id.identifierField).input.isEnabled = true
                    findViewById<Button>(R.id.submit).isEnabled = true
                    findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.GONE)
                }
            }
            if (authState.errorMessage != null) {
                findViewById<TextView>(R.id.errorMessage).text = authState.errorMessage
                findViewById<TextView>(R.id.errorMessage).setVisibility(View.VISIBLE)
            } else {
                findViewById<TextView>(R.id.errorMessage).setVisibility(View.GONE)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The selector narrows AppState to its auth field, so renderAuthState receives only
        // AuthState and the second callback argument is ignored.
        store.connect(this, { appState: AppState -> appState.auth }) { authState: AuthState, _ ->
            renderAuthState(authState)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The logo stays visible only when the configured product level is EDUCATION.
        if (AppConfig.educationProduct !== PrivacyLevel.EDUCATION)
            requireView().findViewById<ImageView>(R.id.logo).setVisibility(View.GONE)

        requireView().findViewById<FormField>(R.id.identifierField).configure(
            labelTextResId = R.string.identifier_title,
            inputHintResId = R.string.reset_password,
            type = FormField.InputType.USERNAME,
            action = FormField.ImeAction.Go { submitPasswordReset() })
        requireView().findViewById<Button>(R.id.submit)
            .setOnClickListener({ _ -> submitPasswordReset() })
        // LinkMovementMethod makes links inside the formatted text respond to taps, and
        // LoginLinkHandler is built from the view's context.
        requireView().findViewById<TextView>(R.id.linkText).movementMethod = LinkMovementMethod()
        requireView().findViewById<TextView>(R.id.linkText).text = formatText(
            R.string.reset_short_text,
            LoginLinkHandler(view.context)
        )
    }

    private fun submitPasswordReset() {
        val editable = requireView().findViewById<FormField>(R.id.identifierField).input.editableText
        // The early return happens only when the length is zero. A value made only of spaces is
        // not trimmed and still reaches the reset request.
        val s = editable.toString()
        // Nothing to submit while the identifier field is empty
        if (editable != null && s != null && s.length == 0) {
            return
        }
        // The onboarding event is logged only for the education product. Other products dispatch
        // the request without logging it.
        if (AppConfig.educationProduct === PrivacyLevel.EDUCATION) {
            eventReporter.logEvent(
                "Onboarding - Submit",
                mapOf("context" to "Password Forgotten")
            )
        }
        store.dispatch(
            AuthRequests.ResetPassword(
                requireView().findViewById<FormField>(R.id.identifierField).input.editableText
                    .toString()
            )
        )
    }
}
