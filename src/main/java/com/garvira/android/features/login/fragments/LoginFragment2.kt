/*
 * Login screen that offers a set of sign-in choices and greys out those choices while a sign-in is
 * pending. In onCreate it subscribes to the store and routes each selected login status into
 * updateButtons. In onViewCreated it wires click handlers that dispatch auth actions to the store,
 * call into the hosting LoginActivity, or open a dialog of more providers. updateButtons reads the
 * views through requireView, so status updates are only usable while the fragment has a view.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import com.garvira.android.R
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus
import com.google.android.material.button.MaterialButton
import org.rekotlin.Action

class LoginFragment2 :
    BaseLoginFragment() {

    /**
     * Hands the sign-in selector action to BaseLoginFragment through this override.
     */
    override fun getInitialAction(): Action = AuthActions.ShowSignInSelector

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback receives the selected LoginStatus and ignores the second argument. Because
        // the subscription starts here, before any view exists, it relies on status callbacks
        // arriving only once a view is present.
        store.connect(this, LoginStatusSelector) { status, _ ->
            updateButtons(status)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_login2,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Listeners are attached here rather than in onCreateView so they bind to the view that
        // was just inflated. The button with id facebook_sign_in is routed to
        // onSecondarySignInClicked.
        view.findViewById<Button>(R.id.use_email_button).setOnClickListener(this::onEmailSignInClicked)
        view.findViewById<MaterialButton>(R.id.google_sign_in).setOnClickListener(this::onGoogleSignInClicked)
        view.findViewById<MaterialButton>(R.id.facebook_sign_in).setOnClickListener(this::onSecondarySignInClicked)

        view.findViewById<MaterialButton>(R.id.other_provider_sign_in).setOnClickListener(this::onOtherOptionsClicked)

        view.findViewById<Button>(R.id.sign_up_button).setOnClickListener(this::onSignUpClicked)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onEmailSignInClicked(view: View) {
        // Email sign-in is requested through the store instead of by switching screens directly.
        store.dispatch(AuthActions.ShowEmailSignInInput)
    }

    private fun onGoogleSignInClicked(view: View) {
        // The safe cast means the click does nothing when the host activity is not a
        // LoginActivity.
        val activity = view.context.findAppCompatActivity()
        (activity as? LoginActivity)?.startGoogleSignIn(
            AuthRequests.AuthenticateGoogle.Mode.SignIn
        )
    }

    private fun onSecondarySignInClicked(view: View) {
        val activity = view.context.findAppCompatActivity()
        (activity as? LoginActivity)?.setLoading(false)
    }

    private fun onOtherOptionsClicked(view: View) {
        // The dialog receives these six providers in this list order.
        val options = listOf(
            OtherSignOptionsDialogFragment.Provider.HARLEQUIN,
            OtherSignOptionsDialogFragment.Provider.HARPER_COLLINS,
            OtherSignOptionsDialogFragment.Provider.WSJ,
            OtherSignOptionsDialogFragment.Provider.SIMON_SCHUSTER,
            OtherSignOptionsDialogFragment.Provider.TWITTER,
            OtherSignOptionsDialogFragment.Provider.APPLE
        )
        // Shown with the child fragment manager and no tag.
        OtherSignOptionsDialogFragment.newInstance(options).show(childFragmentManager, null)
    }

    private fun onSignUpClicked(view: View) {
        store.dispatch(AuthActions.ShowSignUpSelector)
    }

    /**
     * Sets enabled state and spinner visibility for three buttons from the current status; the
     * sign-up and other-provider buttons are never changed here. requireView throws
     * IllegalStateException if the fragment has no view at the time of the call.
     */
    private fun updateButtons(status: LoginStatus) {

        when (status) {
            // Google pending: all three buttons are disabled, the Google spinner is shown and the
            // Facebook spinner is hidden.
            LoginStatus.GOOGLE_SIGN_IN_PENDING -> {
                requireView().findViewById<MaterialButton>(R.id.google_sign_in).apply {
                    isEnabled = false
                }
                requireView().findViewById<ProgressBar>(R.id.google_sign_in_pb).apply {
                    visibility = View.VISIBLE
                }

                requireView().findViewById<MaterialButton>(R.id.facebook_sign_in).apply {
                    isEnabled = false
                }
                requireView().findViewById<ProgressBar>(R.id.facebook_sign_in_pb).apply {
                    visibility = View.GONE
                }

                requireView().findViewById<Button>(R.id.use_email_button).apply {
                    isEnabled = false
                }
            }
            // Mirror of the Google case: the Facebook spinner is shown and the Google spinner is
            // hidden.
            LoginStatus.FACEBOOK_SIGN_IN_PENDING -> {
                requireView().findViewById<MaterialButton>(R.id.google_sign_in).apply {
                    isEnabled = false
                }
                requireView().findViewById<ProgressBar>(R.id.google_sign_in_pb).apply {
                    visibility = View.GONE
                }

                requireView().findViewById<MaterialButton>(R.id.facebook_sign_in).apply {
                    isEnabled = false
                }
                requireView().findViewById<ProgressBar>(R.id.facebook_sign_in_pb).apply {
                    visibility = View.VISIBLE
                }

                requireView().findViewById<Button>(R.id.use_email_button).apply {
                    isEnabled = false
                }
            }

            // Twitter has no spinner of its own, so a TWITTER_SIGN_IN_PENDING status disables the
            // three buttons and hides both spinners, showing no progress indicator at all.
            LoginStatus.TWITTER_SIGN_IN_PENDING -> {
                requireView().findViewById<MaterialButton>(R.id.google_sign_in).apply {
                    isEnabled = false
                }
                requireView().findViewById<ProgressBar>(R.id.google_sign_in_pb).apply {
                    visibility = View.GONE
                }

                requireView().findViewById<MaterialButton>(R.id.facebook_sign_in).apply {
                    isEnabled = false
                }
                requireView().findViewById<ProgressBar>(R.id.facebook_sign_in_pb).apply {
                    visibility = View.GONE
                }

                requireView().findViewById<Button>(R.id.use_email_button).apply {
                    isEnabled = false
                }
            }

            else -> {
                // Any other status counts as idle: the three buttons are re-enabled and both
                // spinners are hidden, which undoes whichever pending branch ran before.
                requireView().findViewById<MaterialButton>(R.id.google_sign_in).apply {
                    isEnabled = true
                }
                requireView().findViewById<ProgressBar>(R.id.google_sign_in_pb).apply {
                    visibility = View.GONE
                }

                requireView().findViewById<MaterialButton>(R.id.facebook_sign_in).apply {
                    isEnabled = true
                }
                requireView().findViewById<ProgressBar>(R.id.facebook_sign_in_pb).apply {
                    visibility = View.GONE
                }

                requireView().findViewById<Button>(R.id.use_email_button).apply {
                    isEnabled = true
                }
            }
        }
    }

    // Selects the current login status from the app state.
    private object LoginStatusSelector: (AppState) -> LoginStatus {
        override fun invoke(state: AppState): LoginStatus {
            // Passed to store.connect as the function that picks the status from the whole
            // AppState.
            return state.auth.loginStatus
        }
    }

}
