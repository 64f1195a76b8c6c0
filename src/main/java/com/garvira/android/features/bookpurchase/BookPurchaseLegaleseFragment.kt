/*
 * This is the legal retraction notice step before choosing a purchaser. If the store says the
 * notice need not be shown, the fragment goes straight to the purchaser screen and drops itself
 * from the back stack. Otherwise the user confirms, the checkbox state is dispatched as a
 * UsersActions action, and navigation moves on with this screen left on the back stack.
 */
package com.garvira.android.features.bookpurchase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.garvira.android.R
import com.garvira.android.extensions.navigateBack
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.ui.base.BaseFragment
import com.google.android.material.button.MaterialButton

/**
 * Only when the flag is true does this pop this screen inclusively. With false the options stay
 * unchanged, so Back from the purchaser screen returns here.
 */
private class PopUpIfRetractedOptions(private val retracted: Boolean) : (NavOptions.Builder) -> Unit {
    override fun invoke(builder: NavOptions.Builder) {
        if (retracted) builder.setPopUpTo(R.id.bookPurchaseLegaleseFragment, inclusive = true)
    }
}

class BookPurchaseLegaleseFragment : BaseFragment(R.layout.fragment_book_purchase_legalese) {

    private val params: BookPurchaseParams
        get() {
            return checkNotNull(arguments?.getBookPurchaseParams())
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skip this screen when the retraction notice does not need to be shown.
        if (!store.state.users.showPurchaseLegalRetraction) {
            // Passes true so the skipped screen is removed. The return stops click listeners from
            // being bound on a screen that is being left.
            navigateToPurchaser(retracted = true)
            return
        }
        view.findViewById<MaterialButton>(R.id.ivBack).setOnClickListener { onBackClicked(it) }
        view.findViewById<MaterialButton>(R.id.tvLink).setOnClickListener { onLinkClicked(it) }
        // The root view is passed in because the handler reads the checkbox from it, not from the
        // clicked button.
        view.findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener { onConfirmRetractionClicked(view, it) }
    }

    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    private fun BookPurchaseLegaleseFragment.onBackClicked(view: View) = navigateBack()

    private fun BookPurchaseLegaleseFragment.onLinkClicked(view: View) {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.faq_stripe_url))
            )
        )
    }

    private fun BookPurchaseLegaleseFragment.onConfirmRetractionClicked(rootView: View, view: View) {
        // The action is dispatched before navigating, and it carries the checkbox state whether
        // checked or not.
        store.dispatch(UsersActions.PurchaseLegalRetractionConfirmed(
            rootView.findViewById<CheckBox>(R.id.checkBox).isChecked
        ))
        navigateToPurchaser()
    }

    /**
     * Defaults to false, so the confirm path keeps this screen on the back stack.
     */
    private fun BookPurchaseLegaleseFragment.navigateToPurchaser(retracted: Boolean = false) =
        findNavController().navigateWithAnimations(
            R.id.bookPurchasePurchaserFragment,
            BookPurchasePurchaserFragment.createArguments(params),
            PopUpIfRetractedOptions(retracted)
        )

    override fun onDestroyView() {
        super.onDestroyView()
        viewCache.clear()
    }

    companion object {
        fun createArguments(params: BookPurchaseParams): Bundle = Bundle().apply { setBookPurchaseParams(params) }
    }
}
