/*
 * Shows the public sign-up screen, offering Google, Facebook and email sign-up behind a terms
 * checkbox, plus a switch to sign-in. The fragment subscribes to the store's login status, keeps
 * the latest value in a field, and redraws the enabled state of its controls through
 * updateFormState. Toggling the terms checkbox triggers the same redraw. Clicks either dispatch
 * auth actions to the store or call into the hosting LoginActivity. The store is subscribed in
 * onCreate and the views are wired in onViewCreated, so updateFormState must tolerate being called
 * before any view exists.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ProgressBar
import app.auth.login.LoginLinkHandler
import app.markup.StringFormatter
import com.garvira.android.R
import com.garvira.android.R.layout as ResourceLayouts
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.components.FormField
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.LoginStatus
import com.google.android.material.button.MaterialButton
import org.rekotlin.Action

class PublicSignUpFragment : BaseLoginFragment() {

    /* Lifecycle */

    private var loginStatus: LoginStatus? = null

    /**
     * Subscribes here rather than in onViewCreated, so status updates may arrive while no view
     * exists; updateFormState handles that case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val store = store
        // Each delivered status is stored first, because updateFormState reads the field rather
        // than taking a parameter.
        connect(store, this, LoginStatusSelector) { loginStatus, _ ->
            this.loginStatus = loginStatus
            updateFormState()
        }
    }

    /**
     * Inflates without attaching to the container, as fragments require, since the fragment
     * manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResourceLayouts.fragmentPublicSignUp, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Wires every control by id; the ids here must match those updateFormState looks up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /* Terms */
        val context = view.context
        val termsHandler = LoginLinkHandler(context)

        val termsEtOtherEpithets = view.findViewById<CheckBox>(R.id.termsCheckBox)
        // A link movement method is needed so that links in the terms text can be tapped instead
        // of only toggling the box.
        termsEtOtherEpithets.movementMethod = LinkMovementMethod()
        // The markup text routes its link taps to LoginLinkHandler.
        termsEtOtherEpithets.text = StringFormatter.getMarkupText(this, R.string.signUpTerms, termsHandler)
        // Checking or unchecking the terms only refreshes the form; acceptance is read back from
        // the checkbox itself.
        termsEtOtherEpithets.setOnCheckedChangeListener(::onTermsCheckedChanged)

        /* Newsletters */
        val newslettersCheckBox = view.findViewById<CheckBox>(R.id.newslettersCheckBox)
        newslettersCheckBox.setOnCheckedChangeListener(::onNewsletterCheckedChanged)

        /* Google */
        val googleButton = view.findViewById<MaterialButton>(R.id.googleButton)
        googleButton.setOnClickListener(::onGoogleSignUpClick)

        /* Facebook */
        val facebookButton = view.findViewById<MaterialButton>(R.id.facebookButton)
        facebookButton.setOnClickListener(::onSocialSignUpClick)

        /* Email */
        val emailField = view.findViewById<FormField>(R.id.emailField)
        emailField.configure(
            labelTextResId = R.string.emailLabel,
            type = FormField.InputType.EMAIL,
            action = FormField.ImeAction.Go(::dispatchShowEmailSignUpInput),
        )

        /* Email [Button] */
        val emailButton = view.findViewById<Button>(R.id.emailButton)
        emailButton.setOnClickListener(::onEmailSignUpClick)

        /* Sign in */
        val signInButton = view.findViewById<Button>(R.id.signInButton)
        signInButton.setOnClickListener(::onSignInSelectorClick)
    }

    /**
     * The action the base login fragment uses for this screen, which selects the sign-up selector
     * step.
     */
    override fun getInitialAction(): Action {
        return AuthActions.ShowSignUpSelector
    }

    /* Event Handlers */

    private fun dispatchShowEmailSignUpInput() {
        // Shared by the email button and the email field's Go IME action, so both start email
        // sign-up with whatever was typed.
        val store = store
        val emailField = view?.findViewById<FormField>(R.id.emailField)

        // This is null when the view or the field is gone, and the action is then dispatched with
        // null.
        val emailText = emailField?.input?.text?.toString()

        store.dispatch(AuthActions.ShowEmailSignUpInput(emailText))
    }

    private fun onTermsCheckedChanged(view: CompoundButton, checked: Boolean) {
        updateFormState()
    }

    /**
     * The checkbox value is only recorded in the store, for use after sign-up; it does not affect
     * the form's enabled state.
     */
    private fun onNewsletterCheckedChanged(view: CompoundButton, checked: Boolean) {
        val store = store
        store.dispatch(AuthActions.SetSubscribeNewslettersAfterSignUp(checked))
    }

    /**
     * If the host is not a LoginActivity, the safe cast yields null and the click does nothing.
     */
    private fun onGoogleSignUpClick(view: View) {
        val activity = view.context.findAppCompatActivity() as? LoginActivity

        val state = store.state
        // The terms version from the auth state is passed in sign-up mode, tying the Google
        // sign-up to the terms the user saw.
        activity?.startGoogleSignIn(AuthRequests.AuthenticateGoogle.Mode.SignUp(state.auth.termsOfUseVersion))
    }

    private fun onSocialSignUpClick(view: View) {
        val activity = view.context.findAppCompatActivity() as? LoginActivity

        // Only switches the hosting activity into its loading state.
        activity?.setLoading(true)
    }

    private fun onEmailSignUpClick(view: View) {
        dispatchShowEmailSignUpInput()
    }

    /**
     * Returns to the sign-in selector through the store rather than by navigating directly.
     */
    private fun onSignInSelectorClick(view: View) {
        val store = store
        store.dispatch(AuthActions.ShowSignInSelector)
    }

    /* Form State */

    private fun updateFormState() {
        // A status can arrive before onViewCreated or after the view is destroyed; without a view
        // there is nothing to update.
        val rootView = view ?: return

        val termsCheckbox = rootView.findViewById<CheckBox>(R.id.termsCheckBox)

        // If the user accepted the terms, buttons & fields will be enabled.
        val isFormEnabled = termsCheckbox.isChecked

        // While a Google or Facebook sign-up is pending, every control is disabled, including the
        // terms box, so the user cannot start a second flow. In any other status the controls
        // follow the checkbox. For example, with terms unchecked and no pending status, the
        // checkbox stays enabled but the Google, Facebook and email controls are disabled.
        when (loginStatus) {
            LoginStatus.GOOGLE_SIGN_UP_PENDING -> {
                termsCheckbox.isEnabled = false
                rootView.findViewById<MaterialButton>(R.id.googleButton).isEnabled = false
                rootView.findViewById<ProgressBar>(R.id.socialProgressBar).visibility = View.VISIBLE
                rootView.findViewById<MaterialButton>(R.id.facebookButton).isEnabled = false
                rootView.findViewById<ProgressBar>(R.id.socialProgressBar).visibility = View.GONE
                rootView.findViewById<FormField>(R.id.emailField).input.isEnabled = false
                rootView.findViewById<Button>(R.id.emailButton).isEnabled = false
            }

            // This branch ends with the shared social progress bar visible.
            LoginStatus.FACEBOOK_SIGN_UP_PENDING -> {
                termsCheckbox.isEnabled = false
                rootView.findViewById<MaterialButton>(R.id.googleButton).isEnabled = false
                rootView.findViewById<ProgressBar>(R.id.socialProgressBar).visibility = View.GONE
                rootView.findViewById<MaterialButton>(R.id.facebookButton).isEnabled = false
                rootView.findViewById<ProgressBar>(R.id.socialProgressBar).visibility = View.VISIBLE
                rootView.findViewById<FormField>(R.id.emailField).input.isEnabled = false
                rootView.findViewById<Button>(R.id.emailButton).isEnabled = false
            }

            else -> {
                // The terms box is re-enabled so that a user can accept the terms after a pending
                // flow ends.
                termsCheckbox.isEnabled = true
                rootView.findViewById<MaterialButton>(R.id.googleButton).isEnabled = isFormEnabled
                rootView.findViewById<ProgressBar>(R.id.socialProgressBar).visibility = View.GONE
                rootView.findViewById<MaterialButton>(R.id.facebookButton).isEnabled = isFormEnabled
                rootView.findViewById<ProgressBar>(R.id.socialProgressBar).visibility = View.GONE
                rootView.findViewById<FormField>(R.id.emailField).input.isEnabled = isFormEnabled
                rootView.findViewById<Button>(R.id.emailButton).isEnabled = isFormEnabled
            }
        }
    }
}
