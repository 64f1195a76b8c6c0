package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.models.Price
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton
import app.core.RichTextHelper
import java.text.DateFormat
import com.garvira.android.R.id as IdRes2
import com.garvira.android.R.plurals as PluralResources
import com.garvira.android.R.drawable as ResourceIdsC
import com.garvira.android.R.layout as ResourceIdsD
import com.garvira.android.R.string as StringRes2
import app.markup.StringFormatter

class PurchaseItemCell(
    private val owner: LifecycleOwner,
    private val d: PurchaseItemHolder
) : BaseEpoxyModel(ResourceIdsD.purchaseItemCell) {

    override val data: PurchaseItemHolder
        get() = d

    init {
        id("PurchaseItemCell", d.toString())
    }

    /**
     * SUMMARY hides every detail view and swaps the toggle icon; only DETAILS makes them visible.
     */
    private fun applyState(view: View, state: DisplayMode) {
        view.findViewById<View>(IdRes2.summaryBackground).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<View>(IdRes2.detailsTopSeparator).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<View>(IdRes2.detailsBottomSeparator).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<MaterialButton>(IdRes2.detailsToggleButton).setIconResource(
            when (state) {
                DisplayMode.SUMMARY -> ResourceIdsC.summaryIcon
                DisplayMode.DETAILS -> ResourceIdsC.detailsIcon
            }
        )
        view.findViewById<BookCell>(IdRes2.bookCell).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<TextView>(IdRes2.totalAmountLabel).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<TextView>(IdRes2.totalAmountValueLabel).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
    }

    private fun onSummaryClick(view: View, clickedView: View) {
        toggleSummary(view)
    }

    private fun onInvoiceClick(view: View) {
        data.onAction?.invoke()
    }

    // Switches between the summary and the details display.
    private fun toggleSummary(view: View) {
        // The current mode is read back from the summary background's visibility, so that view
        // must stay VISIBLE exactly in DETAILS for the toggle to flip correctly.
        applyState(
            view, when (view.findViewById<View>(IdRes2.summaryBackground).visibility) {
                View.VISIBLE -> DisplayMode.SUMMARY
                else -> DisplayMode.DETAILS
            }
        )
    }

    override fun bind(view: View) {
        super.bind(view)
        val paid = data.purchaseItem.paid
        val richTextHelper = RichTextHelper(view.context)

        // Amounts are in minor units: 1999 with EUR becomes 19.99 formatted as currency. A
        // positive card amount wins over credits; with neither, the "none" text is shown.
        val paidTotal: String = when (paid) {
            is Price.Paid.Stripe -> {
                val credits = paid.credits
                if (paid.amount > 0) {
                    AuthorFormatter.formatCurrency(paid.amount.toDouble() / 100.0, paid.currency)
                } else if (credits != null && credits > 0) {
                    AuthorFormatter.formatCurrency(
                        credits
                            .toDouble() / 100.0, paid.currency
                    )
                } else {
                    view.resources.getString(
                        StringRes2.purchaseItemAmountNone
                    )
                }
            }
            is Price.Paid.PublisherCredits ->
                view.resources.getQuantityString(
                    PluralResources.publisherCredits,
                    paid.amount,
                    paid.amount
                )
            is Price.Paid.Unknown, null -> view.resources.getString(
                StringRes2.purchaseItemAmountNone
            )
        }

        view.findViewById<TextView>(IdRes2.purchaseDateLabel).text = view.resources.getString(
            StringRes2.purchaseItemDate, DateFormat.getDateInstance(
                DateFormat
                    .MEDIUM
            ).format(
                data
                    .purchaseItem.created.date
            )
        )

        view.findViewById<TextView>(IdRes2.amountLabel).text =
            StringFormatter.format(
                view.resources,
                StringRes2.purchaseItemAmount, richTextHelper, paidTotal
            )
        // Payment method follows the same precedence as paidTotal above: a positive amount means
        // card, else positive credits, else unknown.
        view.findViewById<TextView>(IdRes2.paymentMethodLabel).text =
            view.resources.getString(
                StringRes2.purchaseItemPaymentMethod, view.resources.getString(
                    when (paid) {
                        is Price.Paid.Stripe -> when {
                            paid.amount > 0 -> StringRes2.paymentMethodStripe
                            (paid.credits ?: 0) > 0 ->
                                StringRes2.paymentMethodCredits
                            else -> StringRes2.paymentMethodUnknown
                        }
                        is Price.Paid.PublisherCredits -> StringRes2.paymentMethodCredits
                        is Price.Paid.Unknown -> StringRes2.paymentMethodUnknown
                        null -> StringRes2.paymentMethodNone
                    }
                )
            )

        // Any status other than these two exact strings falls back to the generic label.
        val paymentStatus = when (data.purchaseItem.status) {
            "paid" -> StringRes2.purchaseStatusPaid
            "refunded" -> StringRes2.purchaseStatusRefunded
            else -> StringRes2.purchaseStatusOther
        }
        view.findViewById<TextView>(IdRes2.statusLabel).text = view.resources.getString(
            StringRes2.purchaseItemStatus,
            view.resources.getString(paymentStatus)
        )
        view.findViewById<MaterialButton>(IdRes2.detailsToggleButton)
            .setOnClickListener { onSummaryClick(view, it) }
        val invoiceBtn = view.findViewById<MaterialButton>(IdRes2.downloadInvoiceButton)
        // The invoice button shows only for Stripe payments that also have an action; every other
        // case clears the listener so a recycled view keeps no stale one.
        when (data.purchaseItem.paid) {
            is Price.Paid.Stripe -> if (data.onAction != null) {
                invoiceBtn.setOnClickListener { onInvoiceClick(it) }
                invoiceBtn.visibility = View.VISIBLE
            } else {
                invoiceBtn.setOnClickListener(null)
                invoiceBtn.visibility = View.GONE
            }
            else -> {
                invoiceBtn.setOnClickListener(null)
                invoiceBtn.visibility = View.GONE
            }
        }
        view.findViewById<BookCell>(IdRes2.bookCell).bind(
            owner,
            BookCell.CellData.Form(data.purchaseItem.formId)
        )
        view.findViewById<TextView>(IdRes2.totalAmountValueLabel).text =
            StringFormatter.format(paidTotal, richTextHelper)
        // Each bind resets to summary mode, so an expanded state is never kept across rebinds or
        // recycling.
        applyState(view, DisplayMode.SUMMARY)
    }

    /**
     * The tooltip text does not depend on the data, so it is set once per inflated view rather
     * than on every bind.
     */
    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        TooltipCompat.setTooltipText(
            view.findViewById<MaterialButton>(IdRes2.downloadInvoiceButton),
            view.resources.getString(
                StringRes2.downloadInvoice
            )
        )
    }

    override fun unbind(view: View) {
        // The nested book cell is unbound before the base unbind, along with the listeners bind
        // set.
        view.findViewById<BookCell>(IdRes2.bookCell).unbind()
        view.findViewById<MaterialButton>(IdRes2.detailsToggleButton).setOnClickListener(null)
        view.findViewById<MaterialButton>(IdRes2.downloadInvoiceButton).setOnClickListener(null)
        super.unbind(view)
    }
}
