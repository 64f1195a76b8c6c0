/*
 * Renders one purchase: its date, amount, payment method and status, an invoice button, and an
 * embedded book cell for the purchased form. bind builds a single paid-total string and uses it
 * both in the amount line and in the details total. bind then always resets the cell to summary
 * mode. The toggle button reads the current mode back from summaryBackground's visibility, which
 * is the only record of the mode. unbind releases the book cell and the button listeners.
 */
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
import com.garvira.android.R
import com.garvira.android.R.plurals as PluralResources
import app.markup.StringFormatter

class PurchaseItemCell(
    private val owner: LifecycleOwner,
    private val d: PurchaseItemHolder
) : BaseEpoxyModel(R.layout.purchaseItemCell) {

    override val data: PurchaseItemHolder
        get() = d

    init {
        id("PurchaseItemCell", d.toString())
    }

    /**
     * DETAILS shows the background, both separators, the book cell and the total rows, and SUMMARY
     * hides all of them. The button icon is chosen per mode.
     */
    private fun applyState(view: View, state: DisplayMode) {
        view.findViewById<View>(R.id.summaryBackground).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<View>(R.id.detailsTopSeparator).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<View>(R.id.detailsBottomSeparator).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<MaterialButton>(R.id.detailsToggleButton).setIconResource(
            when (state) {
                DisplayMode.SUMMARY -> R.drawable.summaryIcon
                DisplayMode.DETAILS -> R.drawable.detailsIcon
            }
        )
        view.findViewById<BookCell>(R.id.bookCell).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<TextView>(R.id.totalAmountLabel).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
        view.findViewById<TextView>(R.id.totalAmountValueLabel).visibility = when (state) {
            DisplayMode.DETAILS -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * clickedView is not read.
     */
    private fun onSummaryClick(view: View, clickedView: View) {
        toggleSummary(view)
    }

    /**
     * Does nothing without onAction; bind hides the button in that case.
     */
    private fun onInvoiceClick(view: View) {
        data.onAction?.invoke()
    }

    // Switches between the summary and the details display.
    private fun toggleSummary(view: View) {
        // A visible summaryBackground means details are showing, so the toggle switches to
        // summary, and the reverse.
        applyState(
            view, when (view.findViewById<View>(R.id.summaryBackground).visibility) {
                View.VISIBLE -> DisplayMode.SUMMARY
                else -> DisplayMode.DETAILS
            }
        )
    }

    override fun bind(view: View) {
        super.bind(view)
        val paid = data.purchaseItem.paid
        val richTextHelper = RichTextHelper(view.context)

        // Stripe values are treated as hundredths of the currency, so amount 1299 formats as
        // 12.99. The Stripe branch uses amount when it is above 0, then positive credits, and
        // otherwise the none string. Publisher credits use a plural string with the raw count.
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
                        R.string.purchaseItemAmountNone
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
                R.string.purchaseItemAmountNone
            )
        }

        // MEDIUM-length date in the device's default locale.
        view.findViewById<TextView>(R.id.purchaseDateLabel).text = view.resources.getString(
            R.string.purchaseItemDate, DateFormat.getDateInstance(
                DateFormat
                    .MEDIUM
            ).format(
                data
                    .purchaseItem.created.date
            )
        )

        view.findViewById<TextView>(R.id.amountLabel).text =
            StringFormatter.format(
                view.resources,
                R.string.purchaseItemAmount, richTextHelper, paidTotal
            )
        // The method follows the same order as the amount: a positive amount means Stripe and
        // positive credits mean credits. Anything else is unknown, and a null paid value gets its
        // own none string.
        view.findViewById<TextView>(R.id.paymentMethodLabel).text =
            view.resources.getString(
                R.string.purchaseItemPaymentMethod, view.resources.getString(
                    when (paid) {
                        is Price.Paid.Stripe -> when {
                            paid.amount > 0 -> R.string.paymentMethodStripe
                            (paid.credits ?: 0) > 0 ->
                                R.string.paymentMethodCredits
                            else -> R.string.paymentMethodUnknown
                        }
                        is Price.Paid.PublisherCredits -> R.string.paymentMethodCredits
                        is Price.Paid.Unknown -> R.string.paymentMethodUnknown
                        null -> R.string.paymentMethodNone
                    }
                )
            )

        // Status is matched as exact strings; any other value, including a different case, falls
        // to the other status.
        val paymentStatus = when (data.purchaseItem.status) {
            "paid" -> R.string.purchaseStatusPaid
            "refunded" -> R.string.purchaseStatusRefunded
            else -> R.string.purchaseStatusOther
        }
        view.findViewById<TextView>(R.id.statusLabel).text = view.resources.getString(
            R.string.purchaseItemStatus,
            view.resources.getString(paymentStatus)
        )
        view.findViewById<MaterialButton>(R.id.detailsToggleButton)
            .setOnClickListener { onSummaryClick(view, it) }
        val invoiceBtn = view.findViewById<MaterialButton>(R.id.downloadInvoiceButton)
        // The invoice button is shown only for Stripe payments that also have an onAction handler.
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
        // The book cell is bound with the cell's LifecycleOwner and released again in unbind.
        view.findViewById<BookCell>(R.id.bookCell).bind(
            owner,
            BookCell.CellData.Form(data.purchaseItem.formId)
        )
        view.findViewById<TextView>(R.id.totalAmountValueLabel).text =
            StringFormatter.format(paidTotal, richTextHelper)
        // Each bind starts in summary mode, even if the recycled view was left in details.
        applyState(view, DisplayMode.SUMMARY)
    }

    /**
     * The tooltip text does not depend on data, so it is set once when the view is inflated.
     */
    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        TooltipCompat.setTooltipText(
            view.findViewById<MaterialButton>(R.id.downloadInvoiceButton),
            view.resources.getString(
                R.string.downloadInvoice
            )
        )
    }

    override fun unbind(view: View) {
        view.findViewById<BookCell>(R.id.bookCell).unbind()
        view.findViewById<MaterialButton>(R.id.detailsToggleButton).setOnClickListener(null)
        view.findViewById<MaterialButton>(R.id.downloadInvoiceButton).setOnClickListener(null)
        super.unbind(view)
    }
}
