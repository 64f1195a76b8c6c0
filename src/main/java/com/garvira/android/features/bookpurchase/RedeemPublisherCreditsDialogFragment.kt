/*
 * Shows a dialog that asks the user to confirm redeeming publisher credits for a form, runs the
 * redemption, and then offers to open the reader. The form id and a Gson-serialized price arrive
 * in the arguments built by createArguments. The store maps state to the form, and render builds
 * the confirmation title from it. Each press of the action button dispatches a redeem request and
 * then a fetch request, waiting for each one to finish. renderConfirmation switches the same views
 * between the confirmation, loading and success states.
 */
package com.garvira.android.features.bookpurchase

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.core.AppConfig
import app.core.RichTextHelper
import com.garvira.android.R
import com.garvira.android.components.BookPurchaseInfoCell
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Price
import com.garvira.android.ui.base.StoreDialogFragment
import com.google.android.material.button.MaterialButton
import app.markup.StringFormatter
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class RedeemPublisherCreditsDialogFragment :
    StoreDialogFragment<RedeemPublisherCreditsDialogFragment.Props>(R.layout.dialogfragment_redeem_publisher_credits) {
    /**
     * Read from the arguments on every access; checkNotNull throws IllegalStateException when the
     * arguments or the id are missing.
     */
    private val formId get() = checkNotNull(arguments?.let { getFormId(it) })
    /**
     * Parsed once, on first use, from the JSON string that createArguments stores; a missing key
     * fails checkNotNull.
     */
    private val price: Price.Store.PublisherCredits by lazy {
        AppConfig.createGson().create().fromJson(
            checkNotNull(arguments?.getString(KEY_PRICE)),
            Price.Store.PublisherCredits::class.java
        )
    }

    data class Props(
        val form: Form?
    )

    override fun mapStateToProps(state: AppState): Props {
        /**
         * The form is null until the store holds an entry for this id, and render then uses an
         * empty title.
         */
        return Props(state.forms.objects[formId])
    }

    /**
     * Returns early when there is no view, because state updates can arrive after the view is
     * destroyed.
     */
    override fun render(props: Props, prevProps: Props?) {
        val rootView = view ?: return

        rootView.findViewById<SectionMedium>(R.id.sectionConfirmation).bind(
            SectionMedium.Data(
                titleResId = R.string.purchase_summary,
                backgroundResId = R.color.section_background
            )
        )

        // Skip update if book hasn't changed.
        if (prevProps == null || props.form?.shortTitle != prevProps.form?.shortTitle) {
            // The amount picks the plural form and also fills the placeholder, so an amount of 3
            // gives the plural text with 3 in it.
            val formattedAmount = rootView.resources.getQuantityString(
                R.plurals.publisher_credits,
                price.amount,
                price.amount
            )

            val licence = price.licence
            // Null when there is no licence or it has no duration, and then the plain confirmation
            // string is used; otherwise the licence description also gets the formatted duration.
            val duration = licence?.durationSeconds?.let { seconds ->
                AuthorFormatter.formatDuration(rootView.resources, seconds)
            }

            rootView.findViewById<TextView>(R.id.titlePurchaseConfirmation).text = when (duration) {
                null -> StringFormatter.format(
                    rootView.resources,
                    R.string.redeem_publisher_credits_confirmation,
                    RichTextHelper(rootView.context),
                    formattedAmount,
                    props.form?.shortTitle ?: "",
                )

                else -> StringFormatter.format(
                    rootView.resources,
                    R.string.licence_purchase_description,
                    RichTextHelper(rootView.context),
                    formattedAmount,
                    props.form?.shortTitle ?: "",
                    duration
                )
            }
        }
    }

    override fun onDestroyView() {
        // Releases the binding that onViewCreated attached to the info cell.
        view?.findViewById<BookPurchaseInfoCell>(R.id.cellBookPurchaseInfo)?.unbind()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound with the view's lifecycle owner, so the cell's work follows the view rather than
        // the fragment.
        view.findViewById<BookPurchaseInfoCell>(R.id.cellBookPurchaseInfo).bind(
            viewLifecycleOwner,
            BookPurchaseInfoCell.Data(formId, price)
        )

        view.findViewById<MaterialButton>(R.id.buttonAction).setOnClickListener { redeemBook() }
        view.findViewById<MaterialButton>(R.id.buttonCancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<MaterialButton>(R.id.buttonReadBook).setOnClickListener {
            ReaderActivity.open(view.context, formId)
            dismissAllowingStateLoss()
        }
        view.findViewById<MaterialButton>(R.id.buttonDismiss).setOnClickListener {
            dismissAllowingStateLoss()
        }

        // Starts with no error message, which shows the confirmation container, enables both
        // buttons and hides the spinner and success views.
        renderConfirmation(ConfirmationState.RequestConfirmation())
    }

    /**
     * Does nothing without a view, because the coroutine scope and the resources both come from
     * it.
     */
    private fun redeemBook() {
        val rootView = view ?: return

        // The coroutine runs in the view lifecycle scope, so it is cancelled when the view is
        // destroyed, and the cancellation catch then returns without touching any view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Start with the "loading" state, then "success" or "error".
                renderConfirmation(ConfirmationState.Loading)

                // awaitCompletion makes the fetch start only after the redemption has finished;
                // any exception other than cancellation, from either step, goes to the generic
                // catch below.
                FormsRequests.RedeemWithPublisherCredits(
                    formId = formId,
                    price = price
                ).also {
                    store.dispatch(it)
                    it.awaitCompletion()
                }

                // Load the purchased book.
                FormsRequests.Fetch(formId).also {
                    store.dispatch(it)
                    it.awaitCompletion()
                }

                renderConfirmation(ConfirmationState.Success)
            } catch (ex: CancellationException) {
                return@launch
            } catch (ex: Exception) {
                // Returns to the confirmation state with a generic message, which enables the
                // buttons again so the user can retry or cancel.
                renderConfirmation(
                    ConfirmationState.RequestConfirmation(
                        rootView.resources.getString(R.string.generic_error_message)
                    )
                )
            }
        }
    }

    /**
     * Each state decides which containers are visible and whether the buttons accept taps; only
     * RequestConfirmation carries data.
     */
    private sealed class ConfirmationState {
        object Loading : ConfirmationState()

        data class RequestConfirmation(
            val errorMessage: String? = null
        ) : ConfirmationState()

        object Success : ConfirmationState()
    }

    /**
     * Loading keeps the confirmation container visible but disables both buttons and shows the
     * spinner, while Success hides the confirmation container and shows only the success
     * container.
     */
    private fun renderConfirmation(confirmation: ConfirmationState) {
        val rootView = view ?: return

        val requestingConfirmation = confirmation is ConfirmationState.RequestConfirmation

        rootView.findViewById<ConstraintLayout>(R.id.confirmationContainer).isVisible =
            requestingConfirmation || confirmation is ConfirmationState.Loading

        // Gets the error message only in the RequestConfirmation state and null in every other
        // state.
        rootView.findViewById<TextView>(R.id.errorLabel).setTextOrHide(
            (confirmation as? ConfirmationState.RequestConfirmation)?.errorMessage
        )

        rootView.findViewById<MaterialButton>(R.id.buttonCancel).isEnabled = requestingConfirmation
        rootView.findViewById<MaterialButton>(R.id.buttonAction).isEnabled = requestingConfirmation
        rootView.findViewById<ProgressBar>(R.id.redeemSpinner).isVisible =
            confirmation is ConfirmationState.Loading
        rootView.findViewById<ConstraintLayout>(R.id.successContainer).isVisible =
            confirmation is ConfirmationState.Success
    }

    companion object {
        /**
         * Must match the key that the price property reads.
         */
        private const val KEY_PRICE = "price"

        /**
         * Returns the arguments needed to instantiate this fragment.
         */
        fun createArguments(
            formId: String,
            price: Price.Store.PublisherCredits
        ): Bundle {
            // Writes the same two values that the formId and price properties read back, and uses
            // the same Gson setup for the price.
            return Bundle().also {
                setFormId(it, formId)
                it.putString(
                    KEY_PRICE,
                    AppConfig.createGson().create().toJson(price)
                )
            }
        }
    }
}
