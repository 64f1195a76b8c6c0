/*
 * A list cell that shows a book form's cover, short title and first author, plus one purchase line
 * built from the licence duration and a price phrase for the store variant. bind connects to the
 * app store: each state is turned into Props holding the form looked up by id, and renderData
 * redraws the view. Cover, title and author are rewritten only when they differ from the previous
 * Props. The purchase line is rebuilt on every render. unbind ends the connection and clears the
 * cover image.
 */
package com.garvira.android.components

import android.content.Context
import android.text.style.TextAppearanceSpan
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import app.core.AppComponent
import app.core.AppHolder
import app.core.RichTextHelper
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.formatDuration
import com.garvira.android.extensions.loadImage
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Price
import com.garvira.android.R
import app.markup.StringFormatter

class BookPurchaseInfoCell(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AppComponent {
  data class Data(val formId: String, val price: Price.Store)

  /**
   * Only one connection may drive the view; bind ends the old one before storing the new one.
   */
  private var subscription: StoreConnection? = null
  private val textStyles = TextStyleResolver(context)

  private data class Props(
    val form: Form?
  ) {
    companion object FACTORY {
      /**
       * An unknown form id gives a null form, which leaves the title and author blank and loads no
       * cover.
       */
      fun create(state: AppState, data: Data): Props {
        return Props(
          form = state.forms.objects[data.formId]
        )
      }
    }
  }

  init {
    inflate(context, R.layout.book_purchase_info_cell, this)

    ViewCompat.setElevation(findViewById(R.id.cover), resources.getDimension(R.dimen.cover_elevation))
  }

  private fun renderData(data: Data, props: Props, prev: Props?) {
    // A null prev marks the first render after bind, so every field is written once. Any pending
    // load for the cover is cancelled before a new URL is requested.
    if (prev == null || props.form?.imageUrlOrDefault != prev.form?.imageUrlOrDefault) {
      AppHolder.imageLoader().cancelRequest(findViewById<ImageView>(R.id.cover))

      props.form?.imageUrlOrDefault?.let { imageUrl ->
        AppHolder.imageLoader().loadImage(imageUrl)
          .into(findViewById<ImageView>(R.id.cover))
      }
    }

    if (prev == null || props.form?.shortTitle != prev.form?.shortTitle) {
      findViewById<TextView>(R.id.title).text = props.form?.shortTitle
    }

    if (prev == null || props.form?.authors != prev.form?.authors) {
      // Only the first author is shown, without roles.
      findViewById<TextView>(R.id.authors).text = context.formatAuthors(props.form?.authors?.take(1), includeRoles = false)
    }

    // Without a known licence duration the purchase is shown as permanent
    val durationPhrase = data.price.licence?.durationSeconds
      ?.let { seconds -> resources.formatDuration(seconds.toLong()) }
      ?: resources.getString(R.string.permanent)

    // Store variants not listed below give an empty cost phrase.
    val costPhrase = when (val store = data.price) {
      is Price.Store.SimonSchuster -> {
        context.getString(R.string.simon_schuster_price)
      }

      is Price.Store.Stripe -> {
        store.formattedPrice
      }

      // A Medium employee redeems the book at no cost.
      is Price.Store.MediumEmployee -> {
        context.getString(R.string.book_cell_badge_free)
      }

      is Price.Store.PublisherCredits -> {
        // The amount both picks the plural form and fills the number into it.
        resources.getQuantityString(R.plurals.publisher_credits, store.amount, store.amount)
      }

      else -> ""
    }

    // The two phrases are placed into the format string, and the style names in it are resolved
    // through textStyles.
    findViewById<TextView>(R.id.purchaseDetails).text = StringFormatter.format(resources,
      R.string.purchase_info_format,
      textStyles,
      durationPhrase,
      costPhrase
    )
  }

  /**
   * Maps the style name "meta" to the meta_text appearance and passes every other name to the base
   * helper.
   */
  private class TextStyleResolver(context: Context) : RichTextHelper(context) {
    override fun getStyleSpans(styleName: String): List<Any> {
      return when (styleName) {
        "meta" -> listOf(TextAppearanceSpan(context, R.style.meta_text))
        else -> super.getStyleSpans(styleName)
      }
    }
  }

  private fun clearImage() {
    AppHolder.imageLoader().cancelRequest(findViewById<ImageView>(R.id.cover))
    // Resource 0 removes the drawable, so a reused cell shows no old cover.
    findViewById<ImageView>(R.id.cover).setImageResource(0)
  }

  fun bind(owner: LifecycleOwner, data: Data) {
    subscription?.terminate()

    // The first lambda maps each state to Props; the second receives the new and previous Props.
    subscription = connect(store, owner, { state -> Props.FACTORY.create(state, data) }) { props, prev ->
      renderData(data, props, prev)
    }
  }

  fun unbind() {
    subscription?.terminate()
    subscription = null

    clearImage()
  }
}
