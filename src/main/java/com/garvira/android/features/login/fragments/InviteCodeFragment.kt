/*
 * Takes an invite code and asks the store to look it up. In onCreate the fragment subscribes to
 * the auth state, and renderInviteState shows or clears the error line and locks the form while
 * the lookup is pending. The Join button and the keyboard Go action both call submitInviteCode,
 * which logs an onboarding event and dispatches AuthRequests.LookupInvite.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.garvira.android.components.FormField
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.R
import org.rekotlin.Action

class InviteCodeFragment : BaseLoginFragment() {

    override fun getInitialAction(): Action = AuthActions.ShowInviteInput

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.invite_code, container, false)
        return view
    }

    /**
     * Reads widgets through requireView, so it works only once the fragment's view exists.
     */
    private fun renderInviteState(authState: AuthState) {
        if (authState.errorMessage != null) {
            requireView().findViewById<TextView>(R.id.errorMessage).text =
                authState.errorMessage
            requireView().findViewById<TextView>(R.id.errorMessage).setVisibility(View.VISIBLE)
        } else {
            // The text is blanked as well as hidden, so no previous message remains in the
            // TextView.
            requireView().findViewById<TextView>(R.id.errorMessage).text = ""
            requireView().findViewById<TextView>(R.id.errorMessage).setVisibility(View.GONE)
        }
        val loginStatus = authState.loginStatus
        when (loginStatus) {
            LoginStatus.INVITE_INPUT -> {
                requireView().findViewById<FormField>(R.id.inviteCodeField).input.isEnabled = true
                requireView().findViewById<Button>(R.id.joinButton).isEnabled = true
                requireView().findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.GONE)
            }
            LoginStatus.INVITE_LOOKUP_PENDING -> {
                requireView().findViewById<FormField>(R.id.inviteCodeField).input.isEnabled = false
                requireView().findViewById<Button>(R.id.joinButton).isEnabled = false
                requireView().findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.VISIBLE)
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store.connect(this, { appState: AppState -> appState.auth }) { authState: AuthState, _ ->
            renderInviteState(authState)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<FormField>(R.id.inviteCodeField).configure(
            labelTextResId = R.string.invite_code_title,
            inputHintResId = R.string.code_hint,
            type = FormField.InputType.CODE,
            action = FormField.ImeAction.Go { submitInviteCode() }
        )
        view.findViewById<Button>(R.id.joinButton)
            .setOnClickListener({ _ -> submitInviteCode() })
    }

    private fun submitInviteCode() {
        // The event is logged on every attempt, before the code is read, even when the field is
        // empty.
        eventReporter.logEvent("Onboarding - Join Garvira", mapOf("context" to "Time To Join"))
        val code = requireView().findViewById<FormField>(R.id.inviteCodeField).input
            .getText().toString()
        // No empty or trim check is made, so whatever text the field holds is sent, including an
        // empty string.
        store.dispatch(AuthRequests.LookupInvite(code))
    }
}
