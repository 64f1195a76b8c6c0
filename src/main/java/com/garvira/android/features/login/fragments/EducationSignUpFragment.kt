/*
 * Runs an education sign-up form (first and last name, username, email, password, terms and
 * newsletter checkboxes) driven by a flux store. In onCreate the fragment connects to the store
 * through a selector that builds Props. Every state change saves those props, refills the name
 * fields when the invite changes and redraws the form. View listeners send username lookups, the
 * newsletter choice and navigation to the store, and they also call renderForm so it can read the
 * live field text. renderForm and submitSignUp do nothing until both props and the view exist, so
 * calls made before the first store update or after the view is gone have no effect.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.garvira.android.components.FormField
import com.garvira.android.extensions.isValidUsername
import com.garvira.android.extensions.onDebouncedTextChanged
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.models.Invite
import com.garvira.android.models.UserName
import com.google.android.material.button.MaterialButton
import app.core.AppConfig
import app.core.PrivacyLevel
import app.markup.StringFormatter
import app.auth.login.LoginActivity2
import app.auth.login.LoginLinkHandler
import org.rekotlin.Action
import com.garvira.android.R
import com.garvira.android.R.id
import com.garvira.android.R.string
import kotlin.text.isNotBlank

class EducationSignUpFragment : BaseLoginFragment() {

    /**
     * Snapshot the form draws from: the auth state plus the username lookup map, keyed by the
     * exact username text, where true means taken and false means available (as renderForm reads
     * it).
     */
    data class Props(
        val auth: AuthState,
        val usernameLookups: Map<String, Boolean>,
    ) {
        companion object {
            fun fromAppState(state: AppState): Props = Props(
                auth = state.auth,
                usernameLookups = state.users.lookups,
            )
        }
    }

    override fun getInitialAction(): Action = AuthActions.ShowEducationSignUpInput
    /**
     * Null until the first store callback; renderForm returns early and submitSignUp cannot build
     * a request while it is null.
     */
    private var props: Props? = null

    /**
     * One stateless selector object, so the same instance is passed to connect each time.
     */
    private object PropsSelector : (AppState) -> Props {
        override fun invoke(state: AppState): Props = Props.fromAppState(state = state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback receives the new props and the previous ones (null on the first call). It
        // can run before onCreateView; while view is null, both helpers skip their view work.
        store.connect(this, PropsSelector) { props, oldProps ->
            this.props = props
            prefillInviteNames(props = props, oldProps = oldProps)
            renderForm()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_login_sign_up_education, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handles the links embedded in the agreement text formatted below.
        val linkHandler = LoginLinkHandler(view.context)

        view.findViewById<FormField>(R.id.firstNameField).configure(
            labelTextResId = string.fname_input_label,
            inputHintResId = string.fname_input_placeholder,
            type = FormField.InputType.PERSON_NAME,
            action = FormField.ImeAction.Next,
        )

        view.findViewById<FormField>(R.id.lastNameField).configure(
            labelTextResId = string.lname_input_label,
            inputHintResId = string.lname_input_placeholder,
            type = FormField.InputType.PERSON_NAME,
            action = FormField.ImeAction.Next,
        )

        view.findViewById<FormField>(R.id.usernameField).configure(
            labelTextResId = string.username_input_label,
            inputHintResId = string.username_input_placeholder,
            descriptionTextResId = string.new_username_input_note,
            type = FormField.InputType.USERNAME,
            action = FormField.ImeAction.Next,
        )

        // Look up availability once the typed username is well-formed
        view.findViewById<FormField>(R.id.usernameField).input.onDebouncedTextChanged(this) { input ->
            if (input.isNotBlank() && input.isValidUsername()) {
                // A lookup is sent only for non-blank, well-formed input, but the form is redrawn
                // either way. So "ab!" sends no lookup yet still shows the format error right
                // away.
                store.dispatch(UserRequests.Lookup(username = input.toString()))
            }
            renderForm()
        }

        view.findViewById<FormField>(R.id.emailField).configure(
            labelTextResId = string.email_input_label,
            inputHintResId = string.email_input_placeholder,
            type = FormField.InputType.EMAIL,
            action = FormField.ImeAction.Next,
        )

        view.findViewById<FormField>(R.id.passwordField).configure(
            labelTextResId = string.password_input_label,
            inputHintResId = string.password_input_placeholder,
            type = FormField.InputType.PASSWORD,
            action = FormField.ImeAction.Go {
                // The keyboard's Go action on the password field submits through the same path as
                // the sign-up button.
                submitSignUp()
            },
        )

        view.findViewById<CheckBox>(R.id.agreement_checkbox).apply {
            // Needed so the links inside the formatted agreement text respond to taps instead of
            // only toggling the box.
            movementMethod = LinkMovementMethod()
            text = StringFormatter.format(
                this@EducationSignUpFragment,
                R.string.education_sign_up_agree_terms,
                linkHandler
            )
            // Redraws so the enabled state of the sign-up buttons follows the checkbox.
            setOnCheckedChangeListener { _, _ ->
                renderForm()
            }
        }

        // The newsletter choice goes to the store on every toggle; submitSignUp does not read this
        // box.
        view.findViewById<CheckBox>(R.id.newsletter_subscribe_checkbox).setOnCheckedChangeListener { _, isChecked ->
            store.dispatch(AuthActions.SetSubscribeNewslettersAfterSignUp(subscribe = isChecked))
        }

        view.findViewById<Button>(R.id.educational_sign_up_button).setOnClickListener {
            submitSignUp()
        }

        view.findViewById<Button>(R.id.lets_sign_in_button).setOnClickListener {
            store.dispatch(AuthActions.ShowEmailSignInInput)
        }

        // Clears the lookups each time the view is created, so availability answers from an
        // earlier view are not reused for the new field text.
        store.dispatch(UsersActions.ClearLookups())
    }

    private fun prefillInviteNames(props: Props, oldProps: Props?) {
        // Compares invites by equality. On the first call oldProps is null, so any non-null invite
        // fills the fields, and null compared with null does nothing. If a later invite becomes
        // null, setText(null) empties both fields.
        if (props.auth.invite != oldProps?.auth?.invite) {
            view?.apply {
                findViewById<FormField>(R.id.firstNameField)?.input?.apply {
                    setText(props.auth.invite?.firstName, TextView.BufferType.EDITABLE)
                }
                findViewById<FormField>(R.id.lastNameField)?.input?.apply {
                    setText(props.auth.invite?.lastName, TextView.BufferType.EDITABLE)
                }
            }
        }
    }

    private fun renderForm() {
        val props = props ?: return
        val view = view ?: return

        // Null when no lookup answer is stored for exactly the current text, for example while the
        // request is in flight or when no lookup was sent.
        val usernameLookupResult = props.usernameLookups[view.findViewById<FormField>(R.id.usernameField).input.text?.toString() ?: ""]
        val username = view.findViewById<FormField>(R.id.usernameField).input.text?.toString() ?: ""

        if (username.isEmpty()) {
            view.findViewById<FormField>(R.id.usernameField).status = null
        } else {
            // A format error wins over any lookup result; then true shows taken, false shows
            // available and null shows Loading. An empty field has no status at all.
            view.findViewById<FormField>(R.id.usernameField).status =
                when {
                    !username.isValidUsername() -> FormField.Status.Error(getString(string.username_error_message))
                    usernameLookupResult == true -> FormField.Status.Error(getString(string.username_taken_error_message))
                    usernameLookupResult == false -> FormField.Status.Success(getString(string.username_valid))
                    else -> FormField.Status.Loading
                }
        }
        when {
            props.auth.errorMessage != null && props.auth.errorField == "username" ->  {
                view.findViewById<FormField>(R.id.usernameField).status = FormField.Status.Error(props.auth.errorMessage)
                view.findViewById<FormField>(R.id.emailField).status = null
                view.findViewById<FormField>(R.id.passwordField).status = null
                view.findViewById<TextView>(R.id.errorLabel).text = null
            }
            props.auth.errorMessage != null && props.auth.errorField == "email" ->  {
                view.findViewById<FormField>(R.id.emailField).status = FormField.Status.Error(props.auth.errorMessage)
                view.findViewById<FormField>(R.id.usernameField).status = null
                view.findViewById<FormField>(R.id.passwordField).status = null
                view.findViewById<TextView>(R.id.errorLabel).text = null
            }
            props.auth.errorMessage != null && props.auth.errorField == "password" ->  {
                view.findViewById<FormField>(R.id.passwordField).status = FormField.Status.Error(props.auth.errorMessage)
                view.findViewById<FormField>(R.id.usernameField).status = null
                view.findViewById<FormField>(R.id.emailField).status = null
                view.findViewById<TextView>(R.id.errorLabel).text = null
            }
            props.auth.errorMessage != null -> {
                view.findViewById<TextView>(R.id.errorLabel).text = props.auth.errorMessage
                view.findViewById<FormField>(R.id.usernameField).status = null
                view.findViewById<FormField>(R.id.emailField).status = null
                view.findViewById<FormField>(R.id.passwordField).status = null
            }
            else -> {
                view.findViewById<FormField>(R.id.emailField).status = null
                view.findViewById<FormField>(R.id.passwordField).status = null
                view.findViewById<TextView>(R.id.errorLabel).text = ""
            }
        }
        // The label is shown only when it has text; the no-error branch sets it to "" so it hides.
        view.findViewById<TextView>(R.id.errorLabel).isVisible = view.findViewById<TextView>(R.id.errorLabel).text.isNotEmpty()

        // Null when there is no invite or its action type does not map to an account type. This
        // decides whether Microsoft sign-up is offered.
        val accountType = props.auth.invite?.action?.type?.let(Invite.ActionTypes::asAccountType)

        view.findViewById<MaterialButton>(R.id.google_sign_up_button).apply {
            isEnabled = view.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked
            // The listener is replaced on every render, so it captures the props and account type
            // from the latest state.
            setOnClickListener {
                (activity as? LoginActivity2)?.startGoogleSignIn(
                    mode = AuthRequests.AuthenticateGoogle.Mode.SignUp(
                        termsOfUseVersion = props.auth.termsOfUseVersion,
                        accountType = accountType,
                    ),
                )
            }
        }

        view.findViewById<MaterialButton>(R.id.microsoft_sign_up_button).apply {
            // Microsoft sign-up needs both the education product setting and an account type from
            // the invite; otherwise the button is removed from the layout.
            if (AppConfig.educationProduct == PrivacyLevel.EDUCATION && accountType != null) {
                isEnabled = view.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked
                setOnClickListener {
                    (activity as? LoginActivity2)?.startMicrosoftSignIn(
                        mode = AuthRequests.AuthenticateMicrosoft.Mode.SignUp(
                            termsOfUseVersion = props.auth.termsOfUseVersion,
                            accountType = accountType,
                        ),
                    )
                }
            } else {
                visibility = View.GONE
            }
        }

        // Only these two statuses change the inputs; any other status leaves them as the last
        // render set them.
        when (props.auth.loginStatus) {
            LoginStatus.EDUCATION_SIGN_UP_INPUT -> {
                view.findViewById<FormField>(R.id.firstNameField).input.isEnabled = true
                view.findViewById<FormField>(R.id.lastNameField).input.isEnabled = true
                view.findViewById<FormField>(R.id.usernameField).input.isEnabled = true
                view.findViewById<FormField>(R.id.emailField).input.isEnabled = true
                view.findViewById<FormField>(R.id.passwordField).input.isEnabled = true
                view.findViewById<CheckBox>(R.id.agreement_checkbox).isEnabled = true
                // Requires a lookup answer of false (name available) for the current text plus a
                // checked agreement. While a lookup is pending or the name is taken, the button
                // stays disabled.
                view.findViewById<Button>(R.id.educational_sign_up_button).isEnabled = when {
                    usernameLookupResult == false && view.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked -> true
                    else -> false
                }
                view.findViewById<ProgressBar>(R.id.sign_up_progress).visibility = View.GONE
            }
            // While the request is pending, all inputs and the button are locked and the progress
            // bar is shown.
            LoginStatus.EDUCATION_SIGN_UP_PENDING -> {
                view.findViewById<FormField>(R.id.firstNameField).input.isEnabled = false
                view.findViewById<FormField>(R.id.lastNameField).input.isEnabled = false
                view.findViewById<FormField>(R.id.usernameField).input.isEnabled = false
                view.findViewById<FormField>(R.id.emailField).input.isEnabled = false
                view.findViewById<FormField>(R.id.passwordField).input.isEnabled = false
                view.findViewById<CheckBox>(R.id.agreement_checkbox).isEnabled = false
                view.findViewById<Button>(R.id.educational_sign_up_button).isEnabled = false
                view.findViewById<ProgressBar>(R.id.sign_up_progress).visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Checks only that the view exists, the agreement box is checked and the invite maps to an
     * account type, and returns silently if any of these fails. Username availability is not
     * checked here, unlike the button's enabled rule. Field text is sent exactly as typed, without
     * trimming.
     */
    private fun submitSignUp() {
        val view = view ?: return
        if (!view.findViewById<CheckBox>(R.id.agreement_checkbox).isChecked) return
        val accountType = props?.auth?.invite?.action?.type?.let(Invite.ActionTypes::asAccountType) ?: return
        store.dispatch(
            AuthRequests.SignUpEducation(
                name = UserName(
                    first = view.findViewById<FormField>(R.id.firstNameField).input.text.toString(),
                    last = view.findViewById<FormField>(R.id.lastNameField).input.text.toString(),
                ),
                email = view.findViewById<FormField>(R.id.emailField).input.text.toString(),
                password = view.findViewById<FormField>(R.id.passwordField).input.text.toString(),
                username = view.findViewById<FormField>(R.id.usernameField).input.text.toString(),
                accountType = accountType,
                termsOfUseVersion = props?.auth?.termsOfUseVersion
            )
        )
    }

}
