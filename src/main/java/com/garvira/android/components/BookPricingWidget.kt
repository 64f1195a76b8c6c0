/*
 * Renders a book's purchase panel. It filters and sorts the form's store prices, picks one
 * selected price, and then shows one of three states: already owned, price options with a buy or
 * redeem button, or unavailable. Data flows from bind to populatePrices, which calls
 * resolveSelectedPrice and then showAlreadyOwned, bindPriceOptions or showUnavailable. Each of
 * those three starts with hideAllControls, so nothing from a previous bind stays visible. The
 * selected key survives recreation through SavedState: saving writes selectedKey, and restoring
 * sets pendingKey, which the next bind uses once.
 */
package com.garvira.android.components

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.core.AppComponent
import app.core.RichTextHelper
import app.markup.render as formatRichText
import com.garvira.android.R
import com.garvira.android.extensions.joinToText
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.models.AccountType
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.ui.base.BaseEpoxyController
import com.google.android.material.button.MaterialButton
import java.text.DateFormat

/**
 * Displays pricing options for a book and handles purchase interactions.
 *
 * Manages all price-related state (selection, saved-state) and dispatches
 * buy clicks to [onBuyClicked].
 */
class BookPricingWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs), AppComponent {

    /**
     * Maps a view id to its view. Only lookups that find a view are stored, so an id with no view
     * is looked up again on every call.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Selected price key — written to the saved state.
     */
    private var selectedKey: String? = null

    /**
     * Pending saved key — set during restore, applied on next bind.
     */
    private var pendingKey: String? = null

    /**
     * Called when the user taps a buy or redeem button, with the selected price.
     */
    var onBuyClicked: ((context: Context, selectedPrice: Price.Store?) -> Unit)? = null

    /**
     * Inflates the layout as children of this frame. isSaveEnabled lets the framework call
     * onSaveInstanceState, though Android still saves state only for views that have an id.
     */
    init {
        inflate(context, R.layout.view_book_pricing, this)
        isSaveEnabled = true
    }

    /**
     * Resolves which [Price.Store] should be selected: the one restored from saved state,
     * else the desired price if it is displayed, else the first displayed price.
     */
    private fun resolveSelectedPrice(
        displayedPrices: List<Price.Store>,
        desiredPrice: Price.Store?,
    ): Price.Store? {
        // The restored key is matched only against displayed prices, so a key for a Free, Unknown
        // or expired price finds nothing and falls through.
        val pendingSelection = pendingKey?.let { key ->
            displayedPrices.find { it.key == key }
        }
        // Cleared whether or not it matched, so a restored selection affects only the first bind
        // after restore. Later binds fall back to the desired price.
        pendingKey = null

        if (pendingSelection != null) return pendingSelection

        // Membership uses equals on displayedPrices, which have Free removed. A Free bestPrice
        // therefore never wins, and the first displayed price is chosen.
        if (desiredPrice != null && desiredPrice in displayedPrices) return desiredPrice

        // Returns null only when nothing is displayed. populatePrices then shows the unavailable
        // state unless an ownership rule applies first.
        return displayedPrices.firstOrNull()
    }

    /**
     * Binds prices from the form onto the widget's UI, showing the view that matches
     * the purchase state (already accessible, purchasable, unavailable).
     */
    private fun populatePrices(
        libraryBook: Form?,
        prices: List<Price.Store>?,
        bestPrice: Price.Store?,
        accountType: AccountType?,
        userCredits: Map<String, Int>?,
    ) {
        val now = EpochTimestamp.now
        // Unknown prices are dropped first. A price is then kept only if its licence has no before
        // bound or that bound is later than now. For example, before equal to now drops the price.
        // The rest are ordered by DisplayComparator.
        val sortedPrices = (prices ?: emptyList())
            .filterNot { price -> price is Price.Store.Unknown }
            .filter { price -> price.licence?.before?.let { it > now } ?: true }
            .sortedWith(Price.Store.DisplayComparator())
        // Free prices stay in sortedPrices so the ownership checks below can see them, but they
        // are never offered as a selectable option.
        val displayedPrices = sortedPrices.filterNot { price -> price is Price.Store.Free }

        val selectedPrice = resolveSelectedPrice(displayedPrices, bestPrice)
        // Recorded before the ownership branches, so a key is saved even when the owned or
        // unavailable state is shown.
        selectedKey = selectedPrice?.key

        // Update product image and text labels based on form type
        when (libraryBook?.formType) {
            // Labels and image are set before any state branch, so they change even when the panel
            // ends up owned or unavailable. UNKNOWN leaves whatever the layout or a previous bind
            // set.
            FormType.AUDIO -> {
                (findCachedView<TextView>(R.id.headningOverBuyBtn)).text = resources.getString(R.string.audiobook)
                (findCachedView<TextView>(R.id.detailTxt)).text = resources.getString(R.string.upgrade_to_the_latest_version_for_free)
                val imageView = findCachedView<ImageView>(R.id.imageView2)
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_audiobook))
            }
            FormType.EPUB, FormType.PDF, null -> {
                (findCachedView<TextView>(R.id.headningOverBuyBtn)).text = resources.getString(R.string.study_edition)
                (findCachedView<TextView>(R.id.detailTxt)).text = resources.getString(R.string.includes_a_plus_content)
                val imageView = findCachedView<ImageView>(R.id.imageView2)
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_study_edition))
            }
            FormType.UNKNOWN -> {}
        }

        // Students with an active licence already have access
        if (accountType == AccountType.STUDENT && libraryBook?.licence?.active == true) {
            showAlreadyOwned()
            return
        }

        // Teachers with an active licence already have access to free or catalog-granted prices
        if (accountType == AccountType.TEACHER && libraryBook?.licence?.active == true) {
            // all is true for an empty list, so a teacher with an active licence and no remaining
            // prices is shown as owning the book.
            if (sortedPrices.all { it is Price.Store.Free }) {
                showAlreadyOwned()
                return
            }
            // A teacher who has paid-only prices, or Free prices without a catalog grant, falls
            // through to the normal options below.
            val anyFreeFromCatalog = sortedPrices.any { price ->
                price is Price.Store.Free && !price.grantedByCatalog.isNullOrEmpty()
            }
            if (anyFreeFromCatalog) {
                showAlreadyOwned()
                return
            }
        }

        // No account type
        if (accountType == null && libraryBook?.licence?.active == true) {
            // With no account type, a single remaining price of any kind counts as owned. An empty
            // list is caught by the all check below.
            if (sortedPrices.size == 1) {
                showAlreadyOwned()
                return
            }
            if (sortedPrices.all { it is Price.Store.Free }) {
                showAlreadyOwned()
                return
            }
        }

        // Normal price options
        if (libraryBook != null && displayedPrices.isNotEmpty() && selectedPrice != null) {
            bindPriceOptions(libraryBook, displayedPrices, selectedPrice, accountType, userCredits, now)
        } else {
            showUnavailable()
        }
    }

    private fun bindPriceOptions(
        libraryBook: Form,
        prices: List<Price.Store>,
        selectedPrice: Price.Store,
        accountType: AccountType?,
        userCredits: Map<String, Int>?,
        now: EpochTimestamp,
    ) {
        hideAllControls()

        // Uses the device's default locale, so date text differs by locale.
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

        val formatterSpans = mutableListOf<String>()
        // The activation line appears only for a start date still in the future. A past or null
        // after adds nothing.
        selectedPrice.licence?.after
            ?.takeIf { it > now }
            ?.let { activationTimestamp ->
                formatterSpans += resources.getString(
                    R.string.activate_from_x,
                    dateFormat.format(activationTimestamp.date),
                )
            }
        // Expiry counts from now, not from the activation date. A duration of 86400 shows a date
        // one day from today, even if activation is later.
        selectedPrice.licence?.durationSeconds?.let { duration ->
            val expirationTimestamp = now.plusSeconds(duration)
            formatterSpans += resources.getString(
                R.string.expires_x,
                dateFormat.format(expirationTimestamp.date),
            )
        }
        setTextOrHide(findCachedView<TextView>(R.id.availabilityLabel), formatterSpans.joinToText("\n"))

        // Only PublisherCredits looks up a balance, keyed by its publisherCurrency. A null map or
        // a missing currency gives null.
        val credits = if (selectedPrice is Price.Store.PublisherCredits) {
            userCredits?.get(selectedPrice.publisherCurrency)
        } else {
            null
        }

        setTextOrHide(
            findCachedView<TextView>(R.id.remainingCreditsLabel),
            when {
                // Example: with a balance of 5 and a price of 3, the plural is chosen by 5 and
                // reads five credits remaining. With a balance of 2, the below-price message is
                // shown instead. An unknown balance passes null.
                selectedPrice is Price.Store.PublisherCredits && credits != null -> {
                    when {
                        credits >= selectedPrice.amount -> resources.getQuantityString(
                            R.plurals.x_credits_remaining,
                            credits, credits,
                        )
                        else -> resources.getString(R.string.your_balance_s_credits_below_the_price)
                    }
                }
                else -> null
            },
        )

        // Stripe prices get no buy button, only the no-purchases label.
        when (selectedPrice) {
            is Price.Store.Stripe -> {
                val noPurchasesLabel = findCachedView<TextView>(R.id.noPurchasesLabel)
                noPurchasesLabel.visibility = View.VISIBLE
            }
            is Price.Store.SimonSchuster,
            is Price.Store.MediumEmployee,
            -> {
                val actionBtn = findCachedView<MaterialButton>(R.id.buyButtonNormal)
                actionBtn.setText(R.string.get_included_title)
                // The listener captures this bind's selectedPrice. hideAllControls clears it on
                // the next bind, so an old price cannot be sent.
                actionBtn.setOnClickListener { onBuyClicked?.invoke(actionBtn.context, selectedPrice) }
                actionBtn.isEnabled = true
                actionBtn.visibility = View.VISIBLE
            }
            is Price.Store.Free, is Price.Store.Unknown -> {}
            is Price.Store.PublisherCredits -> {
                val creditQuantity = selectedPrice.amount
                val creditsText = resources.getQuantityString(R.plurals.x_credits, creditQuantity, creditQuantity)
                val actionBtn = findCachedView<MaterialButton>(R.id.buyButtonNormal)
                // The redeem string, with the plural credit count filled in, is run through
                // formatRichText before being set as the button text.
                actionBtn.text = resources.getString(R.string.redeem_for, creditsText).formatRichText(
                    RichTextHelper(context),
                )
                actionBtn.setOnClickListener { onBuyClicked?.invoke(context, selectedPrice) }
                // Enabled only when a known balance covers the amount. hideAllControls set it to
                // true just before, so this line is the only thing that disables it.
                findCachedView<MaterialButton>(R.id.buyButtonNormal).isEnabled =
                    credits?.let { it >= selectedPrice.amount } ?: false
                findCachedView<MaterialButton>(R.id.buyButtonNormal).visibility = View.VISIBLE
            }
        }

        val itemStatus = findCachedView<TextView>(R.id.footerLabel)
        // Only SimonSchuster shows a footer. For every other type the footer stays hidden from
        // hideAllControls.
        when (selectedPrice) {
            is Price.Store.Stripe -> {}
            is Price.Store.SimonSchuster -> {
                itemStatus.setText(R.string.limited_access)
                itemStatus.visibility = View.VISIBLE
            }
            is Price.Store.MediumEmployee -> {}
            is Price.Store.PublisherCredits, is Price.Store.Free, is Price.Store.Unknown -> {}
        }
    }

    /**
     * Sets the owned text each time, replacing any other text on that label.
     */
    private fun showAlreadyOwned() {
        hideAllControls()
        val view = findCachedView<TextView>(R.id.alreadyAccessLabel)
        view.setText(R.string.already_purchased)
        view.visibility = View.VISIBLE
    }

    private fun showUnavailable() {
        hideAllControls()
        val view = findCachedView<TextView>(R.id.unavailableLabel)
        view.visibility = View.VISIBLE
    }

    /**
     * Clears the click listeners so callbacks from an earlier bind cannot fire. It also re-enables
     * both buy buttons, which puts them back in a known state before each branch shows what it
     * needs.
     */
    private fun hideAllControls() {
        findCachedView<MaterialButton>(R.id.selectPriceButton).setOnClickListener(null)
        findCachedView<MaterialButton>(R.id.selectPriceButton).visibility = View.GONE
        findCachedView<View>(R.id.selectPriceSeparator).visibility = View.GONE
        (findCachedView<TextView>(R.id.availabilityLabel)).visibility = View.GONE
        (findCachedView<TextView>(R.id.remainingCreditsLabel)).visibility = View.GONE
        findCachedView<MaterialButton>(R.id.buyButtonNormal).visibility = View.GONE
        findCachedView<MaterialButton>(R.id.buyButtonNormal).isEnabled = true
        findCachedView<MaterialButton>(R.id.buyButtonNormal).setOnClickListener(null)
        findCachedView<MaterialButton>(R.id.buyButtonDeal).visibility = View.GONE
        findCachedView<MaterialButton>(R.id.buyButtonDeal).isEnabled = true
        findCachedView<MaterialButton>(R.id.buyButtonDeal).setOnClickListener(null)
        (findCachedView<TextView>(R.id.alreadyAccessLabel)).visibility = View.GONE
        (findCachedView<TextView>(R.id.noPurchasesLabel)).visibility = View.GONE
        (findCachedView<TextView>(R.id.unavailableLabel)).visibility = View.GONE
        (findCachedView<TextView>(R.id.footerLabel)).visibility = View.GONE
    }

    // ---------------------------------------------------------------------------
    // View cache helper
    // ---------------------------------------------------------------------------

    /**
     * Looks up a child view by id, caching it once found.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T {
        // After the first successful lookup, the cached view is returned for the rest of the
        // widget's life. The cast to T is unchecked, so the caller's type argument must match the
        // layout.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view as T
    }

    // ---------------------------------------------------------------------------
    // Public API: bind
    // ---------------------------------------------------------------------------

    /**
     * Binds form prices and account/credit data. Shows the appropriate price view.
     */
    fun bind(
        libraryBook: Form?,
        accountType: AccountType?,
        userCredits: Map<String, Int>?,
    ) {
        // The form supplies both the price list and the desired price. A null form leads to the
        // unavailable state.
        populatePrices(libraryBook, libraryBook?.prices, libraryBook?.bestPrice, accountType, userCredits)
    }

    // ---------------------------------------------------------------------------
    // Saved state
    // ---------------------------------------------------------------------------

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Only a SavedState written by this class carries a key. Any other state goes to super
        // unchanged.
        if (state is SavedState) {
            super.onRestoreInstanceState(state.superState)
            // Stored as pending rather than applied now, because prices are resolved only inside
            // the next bind.
            pendingKey = state.priceKey
        } else {
            super.onRestoreInstanceState(state)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        // selectedKey can be null, for example when nothing was displayable. The key is then
        // written as a null string.
        return SavedState(superState).apply { priceKey = selectedKey }
    }

    private class SavedState : BaseSavedState {
        var priceKey: String? = null

        constructor(superState: Parcelable?) : super(superState)

        /**
         * Fields must be read in the order writeToParcel writes them: the superclass fields first,
         * then priceKey.
         */
        constructor(source: Parcel) : super(source) {
            priceKey = source.readString()
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeString(priceKey)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as a static field, which is where the Parcelable mechanism
             * looks for it when rebuilding the state.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> =
                object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(source: Parcel): SavedState = SavedState(source)
                    override fun newArray(size: Int): Array<SavedState?> = arrayOfNulls(size)
                }
        }
    }

    // ---------------------------------------------------------------------------
    // Internal controller
    // ---------------------------------------------------------------------------

    private class SelectorEpoxyController(
        private val prices: List<Price.Store>,
        private val selectedPrice: Price.Store,
        private val onPriceSelected: (Price.Store) -> Unit,
    ) : BaseEpoxyController() {
        /**
         * Builds a section heading, then one PurchaseCell per price, then a footer spacer. A cell
         * is marked selected when its price equals selectedPrice.
         */
        override fun buildModels() {
            SectionMedium.SectionMediumModel(
                SectionMedium.Data(
                    titleResId = R.string.choose_edition,
                ),
            ).addTo(this)

            prices.forEach { price ->
                PurchaseCell(
                    PriceOption(
                        price = price,
                        isSelected = price == selectedPrice,
                    ).apply {
                        // Each click passes that cell's own price to onPriceSelected. The
                        // controller does not change selection itself, so the caller must rebuild
                        // it with the new selection.
                        onClick = { onPriceSelected(price) }
                    },
                ).addTo(this)
            }

            SpacerModel("FooterSpacer", heightResId = R.dimen.default_margin).addTo(this)
        }
    }
}
