/*
 * An epoxy model that renders one PriceOption as a purchase row. The row shows the selection
 * marker, licence duration, a price built for each store type, licence date lines and an optional
 * click action. Everything is computed during bind. The current time is read once, so the future
 * check and the duration expiry use the same instant.
 */
package com.garvira.android.components

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Price
import com.garvira.android.ui.base.BaseEpoxyModel
import app.core.RichTextHelper
import app.markup.StringFormatter
import com.garvira.android.R
import com.garvira.android.R.plurals as PluralResources
import com.garvira.android.R.style as ResourceStyles
import java.text.DateFormat

class PurchaseCell(override val data: PriceOption) : BaseEpoxyModel(R.layout.purchaseCell) {

    init {
        // The id is the data's string form, so two options with the same string form share an id.
        id(data.toString())
    }

    override fun bind(view: View) {
        super.bind(view)

        // Dates use the default locale's medium style.
        val dateInstance = DateFormat.getDateInstance(DateFormat.MEDIUM)
        val now = EpochTimestamp.now

        // The icon shows selection through its activated state.
        view.findViewById<ImageView>(R.id.selectedIcon).isActivated = data.isSelected

        // Duration text
        view.findViewById<TextView>(R.id.durationText).text =
            data.price.licence?.durationSeconds?.let {
                // noLicenceText appears both when there is no duration and when the formatter
                // returns null.
                AuthorFormatter.formatDurationSeconds(view.resources, it.toLong())
                    ?: view.resources.getString(R.string.noLicenceText)
            } ?: view.resources.getString(R.string.noLicenceText)

        // Price text — handles Stripe, PublisherCredits, and SimonSchuster stores
        val priceString = SpannableStringBuilder()
        when (val store = data.price) {
            is Price.Store.Stripe -> {
                // With a maximum amount, the row shows the old price struck through and styled,
                // then a space, then the current price, for example "20 15" with "20" struck.
                if (store.maxAmount != null) {
                    val spans = arrayOf<Any>(
                        TextAppearanceSpan(view.context, ResourceStyles.strikethroughTextAppearance),
                        StrikethroughSpan()
                    )
                    // The start index is taken before appending, so the spans cover exactly the
                    // old price.
                    val previousPriceStart = priceString.length
                    priceString.append(store.formattedMaxAmount)
                    spans.forEach {
                        // INCLUSIVE_EXCLUSIVE does not extend the span over text appended at its
                        // end, so the space and the current price stay plain.
                        priceString.setSpan(it, previousPriceStart, priceString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    priceString.append(" ")
                }
                priceString.append(store.formattedPrice)
            }
            is Price.Store.PublisherCredits -> {
                // The credit amount both picks the plural form and fills it; the result then
                // passes through StringFormatter.
                priceString.append(StringFormatter.format(
                    view.resources.getQuantityString(PluralResources.publisherCredits, store.amount, store.amount),
                    RichTextHelper(view.context)
                ))
            }
            is Price.Store.SimonSchuster -> {
                priceString.append(view.resources.getString(R.string.simonSchusterPrice))
            }
            else -> {
                // Other stores show no price
            }
        }
        view.findViewById<TextView>(R.id.priceText).text = priceString

        // License dates
        val dates = mutableListOf<String>()
        val licence = data.price.licence

        // After date (only if in the future)
        val after = licence?.after
        // A start date shows only while it is strictly after now, so start dates already reached
        // are left out.
        if (after != null && after > now) {
            dates.add(view.resources.getString(R.string.licenceAfter, dateInstance.format(after.date)))
        }

        // Before date
        licence?.before?.let {
            dates.add(view.resources.getString(R.string.licenceBefore, dateInstance.format(it.date)))
        }

        // Duration-based expiry
        licence?.durationSeconds?.let {
            // Expiry is counted from the time of binding, not from any licence date. For example,
            // a duration of 2592000 seconds bound today shows a date 30 days ahead. With no
            // duration, the unlimited line is added instead.
            dates.add(
                view.resources.getString(
                    R.string.licenceDuration,
                    dateInstance.format(now.plusSeconds(it.toLong()).date)
                )
            )
        } ?: run {
            dates.add(view.resources.getString(R.string.licenceUnlimited))
        }
        // Lines appear in a fixed order: start, end, then expiry or unlimited.
        view.findViewById<TextView>(R.id.licenceDates).text =
            AuthorFormatter.joinWithSeparator(dates, "\n")

        // Action — only set click handler and selectable background when clickable
        if (data.onClick != null) {
            view.setOnClickListener { onPurchaseClick(view, it) }
            view.setSelectableBackground()
        } else {
            view.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    private fun onPurchaseClick(view: View, clicked: View) {
        // onClick is read at tap time and receives the row's context.
        data.onClick?.invoke(view.context)
    }
}
