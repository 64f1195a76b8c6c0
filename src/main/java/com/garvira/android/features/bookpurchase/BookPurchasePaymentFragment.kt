/*
 * Runs the payment step of a book purchase for a Stripe store price. Once the view is started it
 * dispatches a checkout request, shows a loading state, and then renders the returned checkout's
 * subtotal, credits and total through `render` and `VisualState`. The confirm button sends a
 * purchase request behind a progress dialog. On success it clears and refetches the form and
 * navigates to the success screen. A checkout failure shows a dialog and then leaves the screen,
 * while a purchase failure shows an error dialog and keeps the user here.
 */
package com.garvira.android.features.bookpurchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.garvira.android.R
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.navigateBack
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.FormCheckout
import com.garvira.android.models.Price
import com.garvira.android.models.PurchaseFailureReason
import com.garvira.android.models.purchaseFailure
import com.garvira.android.ui.base.BaseFragment
import kotlinx.android.synthetic.main.fmt_purchase_payment.view.*
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import retrofit2.HttpException
import analytics.AnalyticsTracker
import app.core.RichTextHelper
import app.markup.StringFormatter
import java.text.NumberFormat

class BookPurchasePaymentFragment : BaseFragment(R.layout.fmt_purchase_payment) {
    /**
     * Read lazily from the arguments; the first access throws IllegalStateException if the bundle
     * was not built with `createArguments`.
     */
    private val params by lazy {
        checkNotNull(arguments?.getBookPurchaseParams())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val price = params.price
        // Only Stripe store prices are handled; any other price type throws here before anything
        // is shown, and the check also smart-casts `price` for `formattedPrice`.
        check(price is Price.Store.Stripe)

        view.priceTextView.text = price.formattedPrice

        val richTextHelper = RichTextHelper(view.context)
        // LinkMovementMethod is needed for links in the formatted terms text to respond to taps.
        view.termsTextView.movementMethod = LinkMovementMethod.getInstance()
        view.termsTextView.text = StringFormatter.format(this, R.string.payment_terms, richTextHelper)
        view.backButton.setOnClickListener(this::onBackClicked)
        view.termsButton.setOnClickListener(this::onTermsClicked)

        // The checkout suspends while the view is stopped and is cancelled when the view is
        // destroyed, which reaches performCheckout as a CancellationException.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            performCheckout()
        }
    }

    private sealed class VisualState {
        object Loading : VisualState()
        data class CheckedOut(val formCheckout: FormCheckout) : VisualState()
    }

    private fun render(state: VisualState) {
        // Returns silently if the view is already gone, for example when a coroutine resumes late.
        val view = view ?: return

        if (state is VisualState.Loading) {
            view.checkoutTitleTextView.text =
                view.resources.getString(R.string.checkout_title_preparing_payment)
            view.subtotalValueLabel.visibility = View.INVISIBLE
            view.subtotalValueSpinner.visibility = View.VISIBLE
            view.totalValueLabel.visibility = View.INVISIBLE
            view.totalValueSpinner.visibility = View.VISIBLE

            // Clearing the text stops stale amounts from a previous checkout from appearing before
            // new values arrive.
            view.subtotalValueLabel.text = ""
            view.creditsGroup.visibility = View.GONE
            view.totalValueLabel.text = ""

            // Removing the listener as well as disabling the button keeps performPayment from
            // running without a checkout.
            view.confirmButton.setOnClickListener(null)
            view.confirmButton.isEnabled = false
        }
        else if (state is VisualState.CheckedOut) {
            view.subtotalValueLabel.visibility = View.VISIBLE
            view.subtotalValueSpinner.visibility = View.GONE
            view.totalValueLabel.visibility = View.VISIBLE
            view.totalValueSpinner.visibility = View.GONE
            val checkoutPrice = state.formCheckout.price
            view.checkoutTitleTextView.text = run {
                // A null recipient list counts as zero recipients.
                val recipientCount = state.formCheckout.recipientIds?.size ?: 0
                // With at least one course, the title combines the recipient count with a
                // pluralized course phrase, for example 3 recipients and 2 courses. Otherwise the
                // title is only the locale-formatted recipient count, such as 1,200.
                if (params.courseCount >= 1) {
                    view.context.getString(
                        R.string.checkout_title_format,
                        recipientCount,
                        view.resources.getQuantityString(
                            R.plurals.checkout_title_plural,
                            params.courseCount,
                            params.courseCount
                        )
                    )
                } else {
                    NumberFormat.getInstance().format(recipientCount)
                }
            }
            view.subtotalValueLabel.text = checkoutPrice.formattedPrice

            val credits = checkoutPrice.credits
            // Credits are divided by 100 and negated, so 250 is shown as a deduction of 2.5 in the
            // checkout's currency.
            if (credits != null && credits > 0) {
                view.creditTextView.text =
                    AuthorFormatter.formatCurrency(-credits / 100.0, checkoutPrice.currency)
                view.creditsGroup.visibility = View.VISIBLE
            } else {
                view.creditsGroup.visibility = View.GONE
            }
            view.totalValueLabel.text = checkoutPrice.formattedChargedAmount
            view.confirmButton.setOnClickListener {
                performPayment(state.formCheckout)
            }
            // The listener is set either way, but the button is enabled only when the checkout has
            // at least one recipient.
            view.confirmButton.isEnabled = state.formCheckout.recipientIds.orEmpty().isNotEmpty()
        }
    }

    /**
     * Shows nothing if the fragment is detached, and falls back to the generic try-again message
     * when the message is null. The dialog cannot be cancelled, so only OK closes it.
     */
    private fun showErrorDialog(errorMessage: CharSequence?) {
        val context = context ?: return
        AlertDialog.Builder(context).apply {
            setTitle(R.string.stripe_payment_failed_title)
            setMessage(errorMessage ?: context.getString(R.string.purchase_error_unknown_try_again))
            setPositiveButton(R.string.dialog_ok, null)
            setCancelable(false)
        }.show()
    }

    private suspend fun performCheckout() {
        val view = view ?: return

        render(VisualState.Loading)

        // Logs the error and shows a dialog whose dismissal pops the back stack, so a failed
        // checkout always leaves this screen.
        val errorHandler = { exception: Exception ->
            eventReporter.logError("checkout error", exception)
            AlertDialog.Builder(view.context)
                .setMessage(R.string.payment_checkout_unsucessful)
                .setPositiveButton(R.string.dialog_ok, null)
                .setOnDismissListener { findNavController().popBackStack() }
                .show()
            Unit
        }

        // The CancellationException catch must stay ahead of the Exception catch. Cancellation is
        // itself an Exception and would otherwise show a dialog and navigate after the view is
        // gone.
        try {
            // A null purchaserKind or purchaserId throws IllegalStateException here, which reaches
            // errorHandler like a request failure.
            val checkoutAction = FormsRequests.CheckoutWithStripe(
                formId = params.formId,
                priceKey = params.price.key,
                purchaserKind = checkNotNull(params.purchaserKind),
                purchaserId = checkNotNull(params.purchaserId),
                recipientIds = params.recipientUserIds
            )
            store.dispatch(checkoutAction)
            // A null checkout result also throws and is handled as a checkout failure.
            val checkout = checkNotNull(checkoutAction.awaitCompletion())
            render(VisualState.CheckedOut(checkout))
        } catch (ce: CancellationException) {
            // Just do nothing.
        } catch (e: Exception) {
            errorHandler(e)
        }
    }

    private fun onCheckoutReady(formCheckout: FormCheckout, clientSecret: String?) {
        context ?: return
    }

    private fun onTermsClicked(view: View) {
        // Opens the terms URI with whatever app handles ACTION_VIEW for it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.frag_terms_of_use_uri))))
    }

    private fun onBackClicked(view: View) {
        navigateBack()
    }

    /**
     * The confirm button calls this without clientSecret, which selects the plain purchase
     * request.
     */
    private fun performPayment(formCheckout: FormCheckout, clientSecret: String? = null) {
        val view = view ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            var processProgressDialog: DialogFragment? = null
            try {
                // The dialog is cleared after a successful dismissal so `finally` does not dismiss
                // it a second time. On failure or cancellation, `finally` dismisses it.
                processProgressDialog = NotCancelableDialogFragment()
                processProgressDialog.show(parentFragmentManager, null)

                // A non-null clientSecret is sent as paymentId in a confirm request; otherwise a
                // plain purchase request is built.
                val action = when {
                    clientSecret != null ->
                        FormsRequests.ConfirmPurchaseWithStripe(
                            formId = params.formId,
                            priceKey = params.price.key,
                            formCheckout = formCheckout,
                            paymentId = clientSecret
                        )
                    else ->
                        FormsRequests.PurchaseWithStripe(
                            formId = params.formId,
                            priceKey = params.price.key,
                            formCheckout = formCheckout
                        )
                }
                store.dispatch(action)

                // The result is unused; only completion matters, and a failure throws into the
                // catch below.
                action.awaitCompletion()

                // The form is cleared and refetched before navigating, so screens showing it pick
                // up the purchase.
                store.dispatch(FormsActions.ClearForm(params.formId))
                store.dispatch(FormsRequests.Fetch(params.formId))

                // dismissAllowingStateLoss avoids throwing if the fragment state has already been
                // saved.
                processProgressDialog.dismissAllowingStateLoss()
                processProgressDialog = null

                // Popping up to the graph's start destination, inclusive, removes the purchase
                // screens, so Back from the success screen does not return here.
                findNavController().navigateWithAnimations(
                    destinationId = R.id.action_select_success,
                    bundle = BookPurchaseSuccessFragment.createArguments(params.formId),
                    optionsBuilder = {
                        setPopUpTo(findNavController().graph.startDestinationId, true)
                    }
                )
            } catch (ce: CancellationException) {
                // Just do nothing.
            } catch (e: Exception) {
                // Only an HttpException yields a failure reason. Any other exception leaves reason
                // null, so it is reported and shown with the generic "unknown, try again" message.
                val reason = (e as? HttpException)?.let { PurchaseFailureReason.fromHttpError(it) }
                // An AuthenticationRequired reason passes its clientSecret to onCheckoutReady and
                // is neither reported nor shown as an error. Every other reason, including null,
                // is reported and then shown in the error dialog.
                when (reason) {
                    is PurchaseFailureReason.AuthenticationRequired -> {
                        onCheckoutReady(formCheckout, reason.clientSecret)
                    }
                    else -> {
                        eventReporter.purchaseFailure(params.formId, reason, e)
                        showErrorDialog(reason?.getUserMessage(view.context))
                    }
                }
            } finally {
                processProgressDialog?.dismiss()
            }
        }
    }

    companion object {
        /**
         * Builds the bundle that `params` reads back; use it for this fragment's arguments.
         */
        fun createArguments(params: BookPurchaseParams): Bundle = Bundle().also {
            it.setBookPurchaseParams(params)
        }
    }
}
