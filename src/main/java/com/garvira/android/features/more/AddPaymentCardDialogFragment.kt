/*
 * Presents a dialog for adding a payment card, tied to the app store. When the view starts it
 * dispatches a request to set up a payment intent, then mapStateToProps feeds the user id and
 * payment client secret into render. render shows a loading state until both values exist, then
 * attaches the add-card click handler and switches to the input state. renderState applies an
 * InputState to the error label, the spinners, the card input area and the add-card button.
 */
package com.garvira.android.features.more

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.garvira.android.R
import com.garvira.android.R.layout as ResourceLayouts
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreDialogFragment
import com.google.android.material.button.MaterialButton

class AddPaymentCardDialogFragment :
    StoreDialogFragment<AddPaymentCardDialogFragment.Props>(ResourceLayouts.dialogAddPaymentCard) {

    data class Props(
        val userId: String?,
        val paymentClientSecret: String?
    )

    /**
     * Loading never carries an error message; InvalidInput carries an optional one, null by
     * default.
     */
    private sealed class InputState {
        abstract val errorMessage: CharSequence?
        object Loading : InputState() {
            override val errorMessage: CharSequence? = null
        }

        data class InvalidInput(override val errorMessage: CharSequence? = null) : InputState()
    }

    companion object {
        /**
         * Puts the flag in a new Bundle under the key show_success_snackbar, for use as this
         * dialog's arguments.
         */
        fun createArguments(showSuccessSnackbar: Boolean): Bundle =
            Bundle().apply {
                putBoolean("show_success_snackbar", showSuccessSnackbar)
            }
    }

    private fun renderState(inputState: InputState) {
        // Does nothing while the fragment has no view.
        val view = this.view ?: return

        view.findViewById<TextView>(R.id.errorLabel).apply {
            // A null message becomes an empty string, so the check below hides the label.
            text = inputState.errorMessage ?: ""
        }

        view.findViewById<TextView>(R.id.errorLabel).apply {
            // Blank means empty or only whitespace, so such a message also leaves the label
            // hidden.
            isVisible = !text.isBlank()
        }

        view.findViewById<ProgressBar>(R.id.setupSpinner).apply {
            isVisible = inputState is InputState.Loading
        }

        view.findViewById<Space>(R.id.cardInputWidget).apply {
            // isInvisible keeps the card area's layout space during loading, so the dialog keeps
            // its size when the spinner shows.
            isInvisible = inputState is InputState.Loading
        }

        view.findViewById<MaterialButton>(R.id.addCardButton).apply {
            isEnabled = false
        }

        view.findViewById<ProgressBar>(R.id.addCardSpinner).apply {
            isVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SectionMedium>(R.id.header).bind(
            data = SectionMedium.Data(
                titleResId = R.string.addPaymentCardTitle,
                backgroundResId = R.color.sectionBackground
            )
        )

        view.findViewById<MaterialButton>(R.id.closeButton).apply {
            setOnClickListener(::dismissOnClick)
        }

        // The block waits until the view lifecycle reaches STARTED, so the setup request is sent
        // once per created view and never before the dialog is started.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            store.dispatch(
                action = UserRequests.SetupPaymentIntent()
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props(
            userId = state.auth.id,
            paymentClientSecret = state.users.paymentClientSecret
        )
    }

    override fun render(props: Props, oldProps: Props?) {
        val view = this.view ?: return

        // Only the first render or a change of client secret updates the UI. For example, (null,
        // null) shows Loading; a later (id, secret) wires the button and shows InvalidInput with
        // no message; a new user id with the same secret changes nothing.
        if (oldProps == null ||
            props.paymentClientSecret != oldProps.paymentClientSecret
        ) {
            if (props.userId == null || props.paymentClientSecret == null) {
                renderState(InputState.Loading)
            } else {
                view.findViewById<MaterialButton>(R.id.addCardButton).apply {
                    setOnClickListener {
                        // The listener captures the props it was set with; a later render with a
                        // new secret replaces it.
                        submitOnClick(view, props = props)
                    }
                }

                renderState(InputState.InvalidInput())
            }
        }
    }

    private fun submitOnClick(view: View, props: Props) {
        // Focus is cleared and the keyboard hidden before the payment is submitted.
        view.clearFocusAndHideKeyboard()

        props.run {
            submitPayment(userId = userId, paymentClientSecret = paymentClientSecret)
        }
    }

    private fun submitPayment(
        userId: String?,
        paymentClientSecret: String?
    ) {
    }

    private fun dismissOnClick(view: View) {
        // Dismisses even if the fragment's state has already been saved, where a plain dismiss
        // would throw.
        dismissAllowingStateLoss()
    }
}
