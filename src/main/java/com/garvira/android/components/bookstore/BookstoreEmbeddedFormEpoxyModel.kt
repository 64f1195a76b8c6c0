/*
 * Renders one embedded form as a full-width card. mapStateToProps gathers the form, its download
 * state, its book, the add-to-library props and the trade feature flag from AppState into Props,
 * and render draws them onto the view. bind attaches the click listeners and dispatches a fetch
 * for the form, while unbind clears views and listeners. render always begins with resetViews, so
 * nothing from a previously bound form survives. onViewInflated applies settings that do not
 * depend on the form.
 */
package com.garvira.android.components.bookstore

import android.graphics.Paint
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import app.core.AppHolder
import app.core.RichTextHelper
import com.garvira.android.R
import com.garvira.android.components.AddBookAffordance
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.CoverImages
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openBook
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.BookstoreContent
import com.garvira.android.models.Features
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.models.hasFeature
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.DownloadedBadge
import app.markup.StringFormatter

class BookstoreEmbeddedFormEpoxyModel(owner: LifecycleOwner, private val embeddedForm: BookstoreContent.EmbeddedForm) : StoreEpoxyModel<BookstoreEmbeddedFormEpoxyModel.Props>(owner, R.layout.item_embedded_form) {

  /**
   * Snapshot of what render needs. form, isFullyDownloaded and book are nullable because their
   * lookups in state can miss.
   */
  data class Props(
    val form: Form?,
    val isFullyDownloaded: Boolean?,
    val book: Book?,
    val addBookAffordanceProps: AddBookAffordance.Props,
    val canTrade: Boolean
  ) {

    companion object {
      /**
       * Every value is read from state by key. The book is found through the form's book id, so it
       * can only turn up once the form itself is in state.
       */
      fun create(formId: String, state: AppState): Props {
        val form = state.forms.objects[formId]
        val isFullyDownloaded = state.isFormFullyDownloaded(formId)
        val book = state.books.books[form?.book?.id]
        val addBookAffordanceProps = AddBookAffordance.Props.create(state, formId)
        // canTrade reflects whether the current user has the TRADE feature.
        val hasTradePlan = state.currentUser.hasFeature(Features.TRADE)

        return Props(form, isFullyDownloaded, book, addBookAffordanceProps, hasTradePlan)
      }
    }
  }

  override val data: BookstoreContent.EmbeddedForm
    get() = embeddedForm

  /**
   * Both listeners are created once per model, so bind attaches the same instances each time and
   * unbind can detach them by setting null.
   */
  private val openListener = View.OnClickListener { view -> handleOpenClick(view) }

  private val readListener = View.OnClickListener { view -> handleReadClick(view) }

  init {
    id("BookstoreEmbeddedFormItem", embeddedForm.toString())
    spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
  }

  override fun mapStateToProps(state: AppState): Props {
    return Props.create(embeddedForm.formId, state)
  }

  /**
   * Tapping anywhere on the card logs the item event with the form id, then opens the book through
   * openBook.
   */
  private fun handleOpenClick(view: View) {
    // track click event
    eventReporter.logEvent("Store - Click Embedded Book Item", mapOf("form" to embeddedForm.formId))
    view.context.openBook(embeddedForm.formId)
  }

  /**
   * The read button logs its own event and launches ReaderActivity directly with the form id.
   */
  private fun handleReadClick(view: View) {
    // track click event
    eventReporter.logEvent("Store - Click Embedded Book Read", mapOf("form" to embeddedForm.formId))
    ReaderActivity.IntentLauncher.open(view.context, embeddedForm.formId)
  }

  /**
   * Returns every view that render may change to a blank or hidden state. It runs at the start of
   * render and in unbind, so a recycled view never shows another form's cover, price or rating.
   * The pending cover load is cancelled first so a late image cannot land on the new form.
   */
  private fun resetViews(view: View) {
    // cover
    AppHolder.imageLoader
      .cancelRequest(view.findViewById<View>(R.id.cover_sizer).findViewById<ImageView>(R.id.book_cover))

    // average rating
    view.findViewById<TextView>(R.id.item_store_book_average_rating).text = ""
    // The rating stays hidden unless render finds a book with an average rating.
    view.findViewById<TextView>(R.id.item_store_book_average_rating).visibility = View.GONE

    // cover
    view.findViewById<View>(R.id.cover_sizer)
      .findViewById<ImageView>(R.id.book_cover)
      .setImageResource(0)

    view.findViewById<View>(R.id.cover_sizer).findViewById<View>(R.id.sample_text).visibility = View.GONE

    // info
    view.findViewById<TextView>(R.id.item_embedded_form_title).text = ""
    view.findViewById<TextView>(R.id.item_store_book_authors).text = ""

    // add-to-library
    view.findViewById<AddBookAffordance>(R.id.item_store_book_bottom_options_add_to_library).bind(null, AddBookAffordance.Mode.Icon)

    // credit promo
    view.findViewById<TextView>(R.id.item_embedded_form_credits_promo_reminder).visibility = View.GONE
    view.findViewById<TextView>(R.id.item_embedded_form_credits_promo_reminder).text = ""

    // buy label
    view.findViewById<Button>(R.id.buyLabel).visibility = View.GONE
    // The buy label stays hidden unless render matches one of two price types.
    view.findViewById<Button>(R.id.buyLabel).text = ""

    // read book button
    view.findViewById<Button>(R.id.item_embedded_form_button_open).visibility = View.GONE

    // download status
    view.findViewById<DownloadedBadge>(R.id.downloadedBadge).updateDownloadState(null)
  }

  override fun bind(view: View) {
    super.bind(view)

    // click listener
    view.findViewById<Button>(R.id.item_embedded_form_button_open).setOnClickListener(readListener)
    view.setOnClickListener(openListener)

    // Requests the form on every bind, because Props.create reads it from state.forms.
    store.dispatch(FormsRequests.Fetch(embeddedForm.formId, true))
  }

  /**
   * Runs once per inflated view, so only settings that are the same for every form belong here.
   */
  override fun onViewInflated(view: View) {
    super.onViewInflated(view)

    // elevate the cover
    ViewCompat.setElevation(view.findViewById(R.id.cover_sizer),
                            view.resources.getDimension(R.dimen.cover_elevation))

    // LinkMovementMethod makes link spans in the formatted author text clickable.
    view.findViewById<TextView>(R.id.item_store_book_authors).movementMethod = LinkMovementMethod()

    // OR-ing keeps the existing paint flags and adds strike-through, so the promo reminder text is
    // drawn crossed out.
    view.findViewById<TextView>(R.id.item_embedded_form_credits_promo_reminder).paintFlags = view.findViewById<TextView>(R.id.item_embedded_form_credits_promo_reminder).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
  }

  /**
   * Views are reset and listeners detached before the base unbind runs.
   */
  override fun unbind(view: View) {
    resetViews(view)
    view.findViewById<Button>(R.id.item_embedded_form_button_open).setOnClickListener(null)
    view.setOnClickListener(null)
    super.unbind(view)
  }

  override fun render(props: Props, previousProps: Props?, view: View) {
    // Clearing first means any field render skips keeps its reset, hidden state.
    resetViews(view)

    // The add-to-library control is bound even when the form is still missing.
    view.findViewById<AddBookAffordance>(R.id.item_store_book_bottom_options_add_to_library).bind(props.addBookAffordanceProps, AddBookAffordance.Mode.Icon)

    // Destructuring takes only the first three components; addBookAffordanceProps is read directly
    // above and canTrade is not used here.
    val (form, isFullyDownloaded, book) = props

    // If the form is not in state yet, the card stays in its reset state apart from the
    // add-to-library control.
    form?.let { form ->
      // cover
      CoverImages.load(AppHolder.imageLoader, form)
        .into(view.findViewById<View>(R.id.cover_sizer).findViewById<ImageView>(R.id.book_cover))

      // title & authors
      view.findViewById<TextView>(R.id.item_embedded_form_title).text = form.title
      view.findViewById<TextView>(R.id.item_store_book_authors).text = AuthorFormatter.format(view.context, form.authors)

      // promo-text, buy buttons
      val bestPrice = form.bestPrice
      // Only the first matching branch runs, so access wins over price. A form the user can access
      // that also has a credits price shows just the open button. If no branch matches, both
      // buttons stay hidden.
      when {
        form.access -> view.findViewById<Button>(R.id.item_embedded_form_button_open).visibility = View.VISIBLE

        // bestPrice is smart-cast here. Its amount both picks the plural form and fills it, e.g.
        // amount 1 selects the singular credit string.
        bestPrice is Price.Store.PublisherCredits -> with(view.findViewById<Button>(R.id.buyLabel)) {
          text = StringFormatter.format(view.resources.getQuantityString(R.plurals.credit, bestPrice.amount, bestPrice.amount),
                                        RichTextHelper(view.context))
          visibility = View.VISIBLE
        }

        bestPrice is Price.Store.SimonSchuster -> with(view.findViewById<Button>(R.id.buyLabel)) {
          setText(R.string.simon_schuster_promo_message)
          visibility = View.VISIBLE
        }
      }

      // average rating
      book?.averageRating?.toFloat()?.let { rating ->
        with(view.findViewById<TextView>(R.id.item_store_book_average_rating)) {
          // This runs only when the book and its average rating are both non-null.
          visibility = View.VISIBLE
          text = StringFormatter.format(getAppContext(),
                                                R.string.average_rating,
                                                RichTextHelper(view.context),
                                                R.drawable.ic_star_24dp,
                                                rating)
        }
      }

      // download status marker
      view.findViewById<DownloadedBadge>(R.id.downloadedBadge).updateDownloadState(isFullyDownloaded)

      // real_time_sale/book club marker
      view.findViewById<ImageButton>(R.id.item_store_book_real_time_sale_indicator).visibility = View.GONE
      // The real-time sale and book club markers are always hidden on this card.
      view.findViewById<View>(R.id.item_store_book_club_placeholder).visibility = View.GONE

      // audio indicator
      view.findViewById<ImageView>(R.id.audio_icon).visibility =
        if (form.formType == FormType.AUDIO) View.VISIBLE else View.GONE
    }
  }
}
