/*
 * Builds the login screen and renders the store's auth state onto it. onCreate connects the
 * fragment to the store through AuthStateSelector, so each auth state change reaches renderState.
 * renderState drives the error banner, whether the email/password form is enabled, and the sign-up
 * button. onViewCreated sets up the fields and buttons, and adds third-party sign-in buttons only
 * in the EDUCATION product; which buttons appear depends on whether the primary locale's language
 * is French. User input leaves the fragment as store dispatches, LoginActivity calls or dialogs,
 * and on resume after a pause the base class dispatches ShowEmailSignInInput.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.garvira.android.features.login.LoginActivity
import app.auth.login.LoginLinkHandler
import com.garvira.android.components.FormField
import com.garvira.android.extensions.primaryLocale
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import com.google.android.material.button.MaterialButton
import app.core.AppConfig
import app.core.PrivacyLevel
import org.rekotlin.Action
import app.markup.getMarkupText as formatLinkedString
import com.garvira.android.R

internal class LoginFragment : BaseLoginFragment(R.layout.fragment_login) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lambda ignores its second argument and hands only the selected AuthState to
        // renderState.
        store.connect(this, AuthStateSelector) { state, _ -> renderState(state) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // EDUCATION hides the details label and separator; PUBLIC keeps them and hides the app
        // icon instead.
        when (AppConfig.educationProduct) {
            PrivacyLevel.EDUCATION -> { view.findViewById<TextView>(R.id.details_label).isVisible = false
                view.findViewById<View>(R.id.section_separator).isVisible = false
            }
            PrivacyLevel.PUBLIC -> view.findViewById<ImageView>(R.id.app_icon).isVisible = false
        }

        // One handler serves the links in both the details label and the other-options text
        // further down.
        val linkHandler = LoginLinkHandler(view.context)

        view.findViewById<TextView>(R.id.details_label).apply {
            movementMethod = LinkMovementMethod()
            text = formatLinkedString(R.string.sign_in_details_label, linkHandler)
        }
        view.findViewById<FormField>(R.id.identifierField).configure(
            type = FormField.InputType.USERNAME,
            labelTextResId = R.string.email_label,
            inputHintResId = R.string.login_email_hint,
            action = FormField.ImeAction.Next,
        )
        // The keyboard's Go action on the password field submits the same way as the sign-in
        // button does.
        view.findViewById<FormField>(R.id.passwordField).configure(
            type = FormField.InputType.PASSWORD,
            labelTextResId = R.string.password_label,
            inputHintResId = R.string.login_password_hint,
            action = FormField.ImeAction.Go(onClick = ::submitPasswordLogin),
        )
        view.findViewById<Button>(R.id.login_signin_button).setOnClickListener(::onSignInClick)
        view.findViewById<TextView>(R.id.other_signin_options_button).apply {
            movementMethod = LinkMovementMethod()
            text = formatLinkedString(R.string.other_signin_options_title,
                linkHandler)
        }
        setupThirdPartyOptions(view)
        view.findViewById<Button>(R.id.login_signup_button).setOnClickListener(::onSignUpClick)
        // Starts hidden; renderState then sets its visibility from the product and the invite held
        // in the state.
        view.findViewById<Button>(R.id.login_signup_button).isGone = true
    }

    private fun setupThirdPartyOptions(view: View) {
        // Cleared first so that building the view again does not stack duplicate buttons in the
        // container.
        view.findViewById<LinearLayout>(R.id.thirdPartiesContainer).removeAllViews()

        // Outside EDUCATION no third-party buttons are added and the more-options button stays
        // hidden.
        if(AppConfig.educationProduct != PrivacyLevel.EDUCATION) {
            view.findViewById<MaterialButton>(R.id.moreSignInOptionsButton).isGone = true
            return
        }

        // True when the primary locale's language is "fr" in any letter case, e.g. "FR" or "fr";
        // it picks the third button here and the provider list in showOtherSignOptions.
        val frCountry = view.context.resources.primaryLocale.language
            .lowercase() == "fr"
        view.addThirdPartyButton(R.layout.login_third_party_google_button)
            .setOnClickListener(::onGoogleSignInClick)
        view.addThirdPartyButton(R.layout.login_third_party_microsoft_button)
            .setOnClickListener(::onMicrosoftSignInClick)
        // French locales get the CNED button, which opens CnedAuthDialog; others get the generic
        // provider button, whose click only asks LoginActivity to show loading.
        when (frCountry) {
            true -> view.addThirdPartyButton(R.layout.login_third_party_cned_button)
                .setOnClickListener(::onCnedSignInClick)
            false -> view.addThirdPartyButton(R.layout.login_third_party_generic_button)
                .setOnClickListener(::onPrimaryProviderClick)
        }
        view.findViewById<MaterialButton>(R.id.moreSignInOptionsButton).apply {
            isVisible = true
            setOnClickListener { showOtherSignOptions(frCountry) }
        }
    }

    /**
     * Inflates the layout straight into thirdPartiesContainer and returns its last child, which is
     * the button just attached; the layout's root must therefore be a MaterialButton or the cast
     * throws.
     */
    private fun View.addThirdPartyButton(
        @LayoutRes layoutId: Int
    ): MaterialButton {
        LayoutInflater.from(context)
            .inflate(layoutId, findViewById(R.id.thirdPartiesContainer), true)
        return (findViewById<LinearLayout>(R.id.thirdPartiesContainer)
            .children.last() as MaterialButton)
            .apply {
                // Gives the new button the padding_m top margin through its LinearLayout params,
                // spacing it from the content above.
                if (this@addThirdPartyButton.findViewById<LinearLayout>(R.id.thirdPartiesContainer).childCount >= 1)
                    layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                        topMargin = resources.getDimensionPixelSize(R.dimen.padding_m)
                    }
            }
    }

    /**
     * Opens the dialog with two providers, CLEVER when the locale flag is set and CNED otherwise,
     * followed by APPLE, attached to the child fragment manager without a tag.
     */
    private fun showOtherSignOptions(isFrenchCountry: Boolean) {
        OtherSignOptionsDialogFragment.newInstance(
            arrayListOf(
                when (isFrenchCountry) {
                    true -> OtherSignOptionsDialogFragment.Provider.CLEVER
                    false -> OtherSignOptionsDialogFragment.Provider.CNED
                },
                OtherSignOptionsDialogFragment.Provider.APPLE,
            )
        )
            .show(childFragmentManager, null)
    }

    /**
     * Rewrites the banner and the form's enabled state on every update, so what the screen shows
     * follows the latest AuthState.
     */
    private fun renderState(state: AuthState) {

        if (state.errorMessage != null) {
            // The tag matches the one used in onCnedSignInClick; while that dialog is showing, the
            // error is kept out of the banner.
            val existingCnedDialog = parentFragmentManager.findFragmentByTag("CnedAuthDialog")
            if (existingCnedDialog == null || existingCnedDialog.isVisible.not()) {
                view!!.findViewById<TextView>(R.id.error_banner).apply {
                    text = state.errorMessage
                    isVisible = true
                }
            } else {
                // Hide the banner while cned dialog is visible
                view!!.findViewById<TextView>(R.id.error_banner).apply {
                    text = ""
                    isVisible = false
                }
            }
        } else {
            view!!.findViewById<TextView>(R.id.error_banner).apply {
                text = ""
                isVisible = false
            }
        }

        // Only the two email sign-in statuses touch the form; any other status leaves the fields,
        // button and progress bar as they last were.
        when (state.loginStatus) {
            LoginStatus.EMAIL_SIGN_IN_INPUT -> {
                view!!.findViewById<FormField>(R.id.identifierField).input.isEnabled = true
                view!!.findViewById<FormField>(R.id.passwordField).input.isEnabled = true
                view!!.findViewById<Button>(R.id.login_signin_button).isEnabled = true
                view!!.findViewById<ProgressBar>(R.id.progress_bar).isGone = true
            }
            LoginStatus.EMAIL_SIGN_IN_PENDING -> {
                view!!.findViewById<FormField>(R.id.identifierField).input.isEnabled = false
                view!!.findViewById<FormField>(R.id.passwordField).input.isEnabled = false
                view!!.findViewById<Button>(R.id.login_signin_button).isEnabled = false
                view!!.findViewById<ProgressBar>(R.id.progress_bar).isVisible = true
            }
            else -> {}
        }

        // For example, EDUCATION with invite == null hides sign-up and any non-null invite shows
        // it, while PUBLIC always shows it.
        view!!.findViewById<Button>(R.id.login_signup_button).isVisible =
            when (AppConfig.educationProduct) {
                // In education mode, sign up is only offered with an invite
                PrivacyLevel.EDUCATION -> when(state.invite) {
                    null -> false
                    else -> true
                }
                PrivacyLevel.PUBLIC -> true
            }
    }

    /**
     * Dispatches the password request only when both fields are non-empty; otherwise the tap has
     * no effect. The analytics event is logged only in EDUCATION.
     */
    private fun submitPasswordLogin() {
        val email = view?.findViewById<FormField>(R.id.identifierField)?.input
            ?.text.toString()
        val password = view?.findViewById<FormField>(R.id.passwordField)?.input
            ?.text.toString()
        if(email.isNotEmpty() && password.isNotEmpty()) {
            if(AppConfig.educationProduct == PrivacyLevel.EDUCATION)
                eventReporter.logEvent("Onboarding - Log In")
            store.dispatch(AuthRequests.AuthenticatePassword(email, password))
        }
    }

    private fun onSignInClick(view: View) {
        submitPasswordLogin()
    }

    private fun onSignUpClick(view: View) {
        // Any product other than the two listed returns without dispatching anything.
        store.dispatch(when(AppConfig.educationProduct) {
            PrivacyLevel.EDUCATION -> AuthActions.ShowEducationSignUpInput
            PrivacyLevel.PUBLIC -> AuthActions.ShowSignUpSelector
            else -> return
        })
    }

    /**
     * Does nothing if the host is not a LoginActivity, because the as? cast then yields null.
     */
    private fun onGoogleSignInClick(view: View) {
        (activity as? LoginActivity)?.startGoogleSignIn(AuthRequests.AuthenticateGoogle.Mode.SignIn)
    }

    private fun onMicrosoftSignInClick(view: View) {
        (activity as? LoginActivity)?.startMicrosoftSignIn(
            AuthRequests.AuthenticateMicrosoft.Mode.SignIn)
    }

    private fun onCnedSignInClick(view: View) {
        // renderState looks up this same tag to hide the error banner while the dialog is visible.
        CnedAuthDialogFragment().show(parentFragmentManager, "CnedAuthDialog")
    }

    private fun onPrimaryProviderClick(view: View) {
        (activity as? LoginActivity)?.showLoading()
    }

    /**
     * Dispatched by BaseLoginFragment on a resume that follows a pause, returning the screen to
     * email input.
     */
    override fun getInitialAction(): Action = AuthActions.ShowEmailSignInInput

    /**
     * Narrows AppState to its auth slice for the store connection made in onCreate.
     */
    private object AuthStateSelector : (AppState) -> AuthState { override fun invoke(appState: AppState) = appState.auth }
}
