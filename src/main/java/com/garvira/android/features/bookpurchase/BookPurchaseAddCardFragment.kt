/*
 * This is the card-on-file step of the purchase flow. A purchaser whose kind is not "user" is sent
 * to payment at once. A "user" purchaser gets a back button, an FAQ link and a button that opens
 * the add-card dialog. The fragment also watches the current user's stripe flag in the store and
 * moves to payment once it is true. Each move to payment pops this screen, so Back from payment
 * skips it. The params from the arguments go on to payment unchanged.
 */
package com.garvira.android.features.bookpurchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.garvira.android.R
import com.garvira.android.extensions.navigateBack
import com.garvira.android.features.more.AddPaymentCardDialogFragment
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseFragment
import com.google.android.material.button.MaterialButton

/**
 * Returns null when there is no current user; the listener below treats null the same as false.
 */
private object CurrentUserStripePredicate : (AppState) -> Boolean? {
    override fun invoke(state: AppState) = state.currentUser?.stripe
}

/**
 * Popping the add-card screen inclusively removes it and everything above it, so Back from payment
 * does not return to this screen.
 */
private object PopUpToPurchaseOptions : (NavOptions.Builder) -> Unit {
    override fun invoke(builder: NavOptions.Builder) {
        builder.setPopUpTo(R.id.bookPurchaseAddCard, inclusive = true)
    }
}

class BookPurchaseAddCardFragment : BaseFragment(R.layout.fragment_book_purchase_add_card) {

    /**
     * Parses the JSON argument again on every access, and throws if the arguments hold no params.
     */
    private val params: BookPurchaseParams
        get() {
            return checkNotNull(arguments?.getBookPurchaseParams())
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only a "user" purchaser needs a card on file; others go straight to payment.
        if (params.purchaserKind != "user") {
            goToPayment()
        }
        view.findViewById<MaterialButton>(R.id.ivBack).setOnClickListener { onBackClicked(it) }
        view.findViewById<MaterialButton>(R.id.tvLink).setOnClickListener { onLinkClicked(it) }
        view.findViewById<MaterialButton>(R.id.btnAddPaymentCard).setOnClickListener { onAddPaymentCardClicked(it) }
        // Continue to payment once the current user has a Stripe account.
        store.connect(viewLifecycleOwner, CurrentUserStripePredicate) { stripe, _ ->
            if (stripe == true) goToPayment()
        }
    }

    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    private fun BookPurchaseAddCardFragment.onBackClicked(view: View) = navigateBack()

    private fun BookPurchaseAddCardFragment.onLinkClicked(view: View) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.faq_stripe_url))
            )
        )
    }

    /**
     * Opens the add-card dialog as a navigation destination; this fragment does not handle the
     * dialog's result itself.
     */
    private fun BookPurchaseAddCardFragment.onAddPaymentCardClicked(view: View) {
        findNavController().navigate(
            R.id.addPaymentMethodDialog,
            AddPaymentCardDialogFragment.createArguments(false)
        )
    }

    /**
     * Any of these paths can call this: the purchaser-kind check, or the stripe flag turning true.
     */
    private fun BookPurchaseAddCardFragment.goToPayment() = findNavController().navigateWithAnimations(
        R.id.bookPurchasePaymentFragment,
        BookPurchasePaymentFragment.createArguments(params),
        PopUpToPurchaseOptions
    )

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    companion object {
        /**
         * Stores the params as JSON under a single bundle key; the getter above reads them back.
         */
        fun createArguments(params: BookPurchaseParams): Bundle = Bundle().apply { setBookPurchaseParams(params) }
    }
}
