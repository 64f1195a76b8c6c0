/*
 * Shows the detail screen for one form and, when the reader lacks access, what it takes to get it.
 * The form id travels in the fragment arguments, and mapStateToProps turns the app state into a
 * Props pair of that form and the current user. render first resets every view it may change and
 * then fills them from the form, picking one purchase layout from the type of the form's best
 * price. The login and close buttons are wired once in onViewCreated, and both leave the screen
 * through closeScreen.
 */
package app.reader.asset

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import app.core.AppHolder
import app.core.RichTextHelper
import com.garvira.android.R
import com.garvira.android.extensions.bringMainActivityToFront
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.formatDuration
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.joinToString
import com.garvira.android.extensions.loadCover
import com.garvira.android.extensions.openRedeemPublisherCredits
import com.garvira.android.extensions.openStoreLink
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Features
import com.garvira.android.models.Form
import com.garvira.android.models.Price
import com.garvira.android.models.User
import com.garvira.android.models.hasFeature
import com.google.android.material.button.MaterialButton
import app.markup.getMarkupText as getFormattedString

class FormDetailFragment : ReaderGestureFragment<FormDetailFragment.Props>(R.layout.form_detail_fragment) {

    companion object FormDetailFactory {
        /**
         * Puts the id into the arguments bundle, where the formId getter reads it back; a fragment
         * made without it throws on its first state mapping.
         */
        fun newInstance(formId: String): FormDetailFragment {
            val fragment = FormDetailFragment()

            val arguments = Bundle()
            arguments.setFormId(formId)
            fragment.arguments = arguments

            return fragment
        }
    }

    /**
     * form is null while the id has no entry in state.forms.objects, and render then leaves the
     * cleared layout showing; currentUser is null when nobody is signed in.
     */
    data class Props(val form: Form?, val currentUser: User?) {
        companion object FormDetailPropsFactory {
            fun fromState(state: AppState, formId: String): Props {
                return Props(
                    form = state.forms.objects[formId],
                    currentUser = state.currentUser
                )
            }
        }
    }

    /**
     * Brings the main activity to the front first, then finishes the hosting activity; both calls
     * are skipped when the fragment is detached.
     */
    private fun closeScreen() {
        activity?.bringMainActivityToFront()
        activity?.finish()
    }

    /**
     * Throws IllegalStateException when the arguments or the stored id are missing.
     */
    private val formId: String
        get() = arguments?.getFormId() ?: throw IllegalStateException()

    /**
     * The login request is only dispatched; the screen closes straight away and does not wait for
     * its outcome.
     */
    private fun requestLoginAndClose() {
        store.dispatch(AuthActions.RequestLogin())
        closeScreen()
    }

    private fun onLoginClick(view: View) {
        requestLoginAndClose()
    }

    private fun onCloseClick(view: View) {
        closeScreen()
    }

    /**
     * Only the PublisherCredits branch of render installs this handler, and that branch passes the
     * price the cast expects.
     */
    private fun onBuyClick(view: View, form: Form, price: Price.Store?, clicked: View) {
        view.context.openRedeemPublisherCredits(form.id, price as Price.Store.PublisherCredits)
    }

    /**
     * Opens the store page for this form's id in the view's context.
     */
    private fun onStoreLinkClick(view: View, form: Form, clicked: View) {
        view.context.openStoreLink(form.id)
    }

    override fun mapStateToProps(state: AppState): Props {
        return Props.fromState(state, formId)
    }

    /**
     * The same views are reused from one render to the next, so each view is reset before use and
     * any view a branch does not set stays empty or hidden. The pending cover request is cancelled
     * before the image is cleared.
     */
    override fun render(props: Props, previousProps: Props?) {
        val view = view ?: return

        AppHolder.imageLoader.cancelRequest(view.findViewById<ImageView>(R.id.cover_image))
        view.findViewById<TextView>(R.id.instructions_title).text = ""
        view.findViewById<ImageView>(R.id.cover_image).setImageResource(0)
        view.findViewById<View>(R.id.indicator_view).visibility = View.GONE
        view.findViewById<TextView>(R.id.title_text).text = ""
        view.findViewById<TextView>(R.id.authors_text).text = ""
        view.findViewById<TextView>(R.id.authors_text).visibility = View.GONE
        view.findViewById<TextView>(R.id.detailsLabel).visibility = View.GONE

        // Clearing the listeners drops closures that still hold an earlier form and price, so a
        // hidden button cannot act on stale data.
        for (button in listOf(
            view.findViewById<MaterialButton>(R.id.buyActionButton),
            view.findViewById<MaterialButton>(R.id.secondary_button)
        )) {
            button.setOnClickListener(null)
            button.visibility = View.GONE
        }
        view.findViewById<MaterialButton>(R.id.loginButton).visibility = View.GONE
        view.findViewById<TextView>(R.id.noPurchasesLabel).visibility = View.GONE
        view.findViewById<TextView>(R.id.unavailableLabel).visibility = View.GONE

        // With no form in state the screen stays blank apart from the static layout.
        val form = props.form ?: return

        val bestPrice = form.bestPrice
        val richTextHelper = RichTextHelper(view.context)

        // form.access picks the approved title and description strings instead of the purchase
        // ones.
        view.findViewById<TextView>(R.id.instructions_title).text =
            getFormattedString(
                when (form.access) {
                    true -> R.string.formDetail_instructionsTitle_approved
                    false -> R.string.formDetail_instructionsTitle
                },
                richTextHelper
            )

        view.findViewById<TextView>(R.id.instructions_description).text =
            getFormattedString(
                when (form.access) {
                    true -> R.string.formDetail_instructionsDescription_approved
                    false -> R.string.formDetail_instructionsDescription
                },
                richTextHelper
            )

        AppHolder.imageLoader.loadCover(form)
            .into(view.findViewById<ImageView>(R.id.cover_image))

        view.findViewById<TextView>(R.id.title_text).text = form.title
        // Null or empty authors leave the authors line hidden from the reset.
        if (form.authors?.any() == true) {
            view.findViewById<TextView>(R.id.authors_text).text =
                view.context.formatAuthors(form.authors)
            view.findViewById<TextView>(R.id.authors_text).visibility = View.VISIBLE
        }

        // A form the reader can already access gets no purchase controls; everything hidden by the
        // reset stays hidden.
        if (!form.access) {
            when {
                // A Stripe price counts only when hasFeature reports TRADE for the user, which may
                // be null here; without it, a Stripe price falls through to the else branch and
                // shows the unavailable label.
                bestPrice is Price.Store.Stripe && props.currentUser.hasFeature(Features.TRADE) -> {
                    view.findViewById<TextView>(R.id.noPurchasesLabel).visibility = View.VISIBLE
                    view.findViewById<MaterialButton>(R.id.loginButton).visibility =
                        if (props.currentUser != null) View.GONE else View.VISIBLE
                }

                bestPrice is Price.Store.PublisherCredits -> {
                    // The amount is passed twice, once to choose the plural form and once as the
                    // format argument.
                    val credits = view.resources.getQuantityString(
                        R.plurals.creditAmount,
                        bestPrice.amount,
                        bestPrice.amount
                    )
                    // Parts joined with single spaces: the price text first, then the licence
                    // duration when the licence has one.
                    val asset = mutableListOf<CharSequence>()
                    asset.add(getFormattedString(R.string.formDetail_priceFormat, RichTextHelper(view.context), credits))

                    // A missing licence or duration adds nothing, so the label shows only the
                    // price.
                    bestPrice.licence?.durationSeconds?.let {
                        asset.add(view.resources.getString(R.string.formDetail_licenceDuration, view.resources.formatDuration(it.toLong())))
                    }

                    view.findViewById<TextView>(R.id.detailsLabel).text = asset.joinToString(" ")
                    view.findViewById<TextView>(R.id.detailsLabel).visibility = View.VISIBLE

                    // Compares the user's balance in the price's publisher currency with the
                    // amount, counting no user or no balance entry as 0. Example: balance 5, price
                    // 3 gives an enabled buy button labelled with the credits; balance 2, or no
                    // user, gives a disabled "insufficient credits" button.
                    when ((props.currentUser?.publisherCredits?.get(bestPrice.publisherCurrency)
                        ?: 0) >= bestPrice.amount
                    ) {
                        true -> {
                            view.findViewById<MaterialButton>(R.id.buyActionButton).text =
                                getFormattedString(
                                    R.string.reader_formFaker_approve_title_credit,
                                    RichTextHelper(view.context),
                                    credits
                                )
                            view.findViewById<MaterialButton>(R.id.buyActionButton).isEnabled = true
                        }
                        false -> {
                            view.findViewById<MaterialButton>(R.id.buyActionButton).text =
                                getString(R.string.common_insufficientCredits)
                            view.findViewById<MaterialButton>(R.id.buyActionButton).isEnabled =
                                false
                        }
                    }
                    // The listener is set in both cases; when the button is disabled Android does
                    // not deliver the click.
                    view.findViewById<MaterialButton>(R.id.buyActionButton)
                        .setOnClickListener {
                            onBuyClick(
                                view,
                                form,
                                bestPrice,
                                it
                            )
                        }
                    view.findViewById<MaterialButton>(R.id.buyActionButton).visibility =
                        View.VISIBLE
                    view.findViewById<MaterialButton>(R.id.loginButton).visibility =
                        if (props.currentUser != null) View.GONE else View.VISIBLE
                }
                // Store-link prices show only the buy button leading to the store page; the login
                // button stays hidden.
                bestPrice is Price.Store.SimonSchuster -> {
                    view.findViewById<MaterialButton>(R.id.buyActionButton)
                        .setText(R.string.reader_formFaker_approve_title_simonSchuster)
                    view.findViewById<MaterialButton>(R.id.buyActionButton)
                        .setOnClickListener { onStoreLinkClick(view, form, it) }
                    view.findViewById<MaterialButton>(R.id.buyActionButton).visibility =
                        View.VISIBLE
                }
                else -> {
                    // Any other price, a null best price included, gets only the unavailable
                    // label.
                    view.findViewById<TextView>(R.id.unavailableLabel).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Setup that does not depend on Props runs once here. render never clears these two listeners
     * because they are not in its reset list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.setElevation(
            view.findViewById<ConstraintLayout>(R.id.cover_layout),
            resources.getDimension(R.dimen.cardElevationH)
        )

        // Lets tappable spans in the formatted authors text respond to touches.
        view.findViewById<TextView>(R.id.authors_text).movementMethod = LinkMovementMethod()

        view.findViewById<MaterialButton>(R.id.loginButton)
            .setOnClickListener { onLoginClick(it) }
        view.findViewById<MaterialButton>(R.id.close_button)
            .setOnClickListener { onCloseClick(it) }
    }
}
