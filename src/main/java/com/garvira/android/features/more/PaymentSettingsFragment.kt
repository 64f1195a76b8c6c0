/*
 * Shows a settings screen for credits and a saved payment card, rebuilt from app state on each
 * render. mapStateToProps turns AppState into Props, and render passes them to two helpers that
 * set visibility and attach click listeners to the credits, feedback and card controls. Removing a
 * card goes through a confirmation dialog, then a coroutine that dispatches a request, waits for
 * it and reports the result as a snackbar. While that runs, applyState disables the buttons and
 * shows a spinner, and it restores them once the coroutine ends.
 */
package com.garvira.android.features.more

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.openAddCardForm
import com.garvira.android.extensions.sendFeedbackEmail
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Credits
import com.garvira.android.ui.base.StoreFragment
import app.core.AppConfig
import app.core.PrivacyLevel
import kotlinx.android.synthetic.main.fragment_payment_settings.view.*
import java.text.NumberFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class PaymentSettingsFragment : StoreFragment<PaymentSettingsFragment.Props>(
    contentLayoutId = com.garvira.android.R.layout.fragment_payment_settings
) {

    data class Props(
        val userId: String?,
        val username: String?,
        val canUseCredits: Boolean,
        val credits: Credits?,
        val hasPaymentCard: Boolean
    )

    override fun mapStateToProps(state: AppState): Props = Props(
        state.auth.id,
        state.currentUser?.username,
        when (AppConfig.educationProduct) {
            PrivacyLevel.PUBLIC -> true
            PrivacyLevel.EDUCATION -> state.currentUser?.accountType == AccountType.TEACHER
        },
        state.currentUser?.credits,
        state.currentUser?.stripe == true
    )

    override fun render(props: Props, previousProps: Props?) {
        renderCredits(props)
        renderPaymentMethod(props)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)

        view.findViewById<FormField>(R.id.paymentMethodField).run {
            configure(
                inputText = "\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022",
                type = FormField.InputType.TEXT
            )
            // The field only displays a fixed masked value, so its input is disabled to stop
            // editing.
            input.isEnabled = false
        }

        // Sets the starting state, with buttons enabled and the spinner hidden, before any removal
        // has run.
        applyState(CardRemovalState.NOMINAL)
    }

    private fun renderCredits(props: Props) {
        val v = view ?: return
        if (!props.canUseCredits) {
            v.creditsGroup.visibility = View.GONE
            return
        }
        v.creditsGroup.visibility = View.VISIBLE
        // Missing credits show as 0, formatted for the default locale; for example, 1234 shows as
        // "1,234" in a US locale.
        v.credits_amount.text = NumberFormat.getInstance().format(props.credits?.amount ?: 0)

        if (props.username != null) {
            v.credits_send_feedback.setOnClickListener { sendFeedback(props.username) }
        } else {
            // Clearing the listener stops one set by an earlier render from sending feedback under
            // a stale username.
            v.credits_send_feedback.setOnClickListener(null)
        }
    }

    private fun renderPaymentMethod(props: Props) {
        val v = view ?: return
        v.paymentMethodField.visibility =
            if (props.hasPaymentCard) View.VISIBLE else View.GONE

        // With a known userId, exactly one of the remove and add buttons is shown, chosen by
        // hasPaymentCard; with a null userId both stay hidden.
        if (props.hasPaymentCard && props.userId != null) {
            v.removeCardButton.setOnClickListener { confirmRemoveCard(props.userId) }
            v.removeCardButton.visibility = View.VISIBLE
        } else {
            v.removeCardButton.visibility = View.GONE
        }

        if (!props.hasPaymentCard && props.userId != null) {
            v.addCardButton.setOnClickListener { openAddCardForm(v.context) }
            v.addCardButton.visibility = View.VISIBLE
        } else {
            v.addCardButton.visibility = View.GONE
        }
    }

    private fun confirmRemoveCard(userId: String) {
        context?.let {
            AlertDialog.Builder(it).apply {
                setTitle(R.string.are_you_sure)
                setPositiveButton(R.string.remove) { _, _ -> removePaymentCard(userId) }
                setNegativeButton(R.string.cancel, null)
            }.show()
        }
    }

    private fun removePaymentCard(userId: String) {
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                applyState(CardRemovalState.REMOVING_CARD)
                UserRequests.ClearStripeToken(userId).also {
                    store.dispatch(it)
                    // Suspends until the request finishes; a failure throws here, which skips the
                    // success snackbar.
                    it.awaitCompletion()
                }
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.remove_card_success))
            } catch (ex: CancellationException) {
                // Cancelled together with the view: nothing to report.
            } catch (ex: Exception) {
                eventReporter.logError("clear stripe token error", ex)
                store.dispatch(FeedbackAction.ShowSnackbar(R.string.card_deletion_error))
            } finally {
                // Runs on success, failure and cancellation; if the view is already gone,
                // applyState returns without doing anything.
                applyState(CardRemovalState.NOMINAL)
            }
        }
    }

    private enum class CardRemovalState { NOMINAL, REMOVING_CARD }

    /**
     * NOMINAL enables the three buttons and hides the spinner, while REMOVING_CARD disables them
     * and shows it.
     */
    private fun applyState(state: CardRemovalState) {
        val v = view ?: return
        v.addCardButton.isEnabled = state == CardRemovalState.NOMINAL
        v.removeCardButton.isEnabled = state == CardRemovalState.NOMINAL
        v.credits_send_feedback.isEnabled = state == CardRemovalState.NOMINAL
        val visible = state == CardRemovalState.REMOVING_CARD
        v.removeCardSpinner.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun sendFeedback(username: String) {
        sendFeedbackEmail(
            getString(R.string.send_credit_feedback_email_subject),
            getString(R.string.send_credit_feedback_email_body, "@$username")
        )
    }
}
