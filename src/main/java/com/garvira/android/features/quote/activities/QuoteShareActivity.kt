/*
 * Shows a quote as a card over a selectable background and shares that card as a JPEG image.
 * onCreate reads the quote id, quote ref and reading context from the launch intent, then connects
 * to the store. Each store update is mapped by toProps to a Props value and passed to bindQuote,
 * which fills the text views, the background list and the share menu state. A background chosen
 * from the list arrives as a URL and one from the image picker as a bitmap, and both go through
 * showImage. shareCard saves the rendered container to a cache file and opens a share chooser.
 */
package com.garvira.android.features.quote.activities

import adapters.BackgroundAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import app.core.AppHolder
import app.core.RequestCode
import app.core.RichTextHelper
import com.garvira.android.extensions.getQuoteId
import com.garvira.android.extensions.getQuoteRef
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.putQuoteId
import com.garvira.android.extensions.putQuoteRef
import com.garvira.android.extensions.putReadingContext
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.ImagePickerHandler
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseActivity
import app.markup.StringFormatter
import app.image.ImageUrls
import kotlinx.android.synthetic.main.quote_share_activity.*
import com.garvira.android.R
import java.io.File
import java.io.FileOutputStream

class QuoteShareActivity : BaseActivity() {
  /**
   * May be null when the screen is launched with only a ref; bindQuote fills it from the loaded
   * quote, which is what lets the share action become enabled.
   */
  private var quoteId: String? = null
  private var quoteRef: QuoteRef? = null
  private var readingContext: ReadingContext? = null

  /**
   * Kept so findShareItem can toggle the share item after each render; it is null until
   * onCreateOptionsMenu runs, and until then findShareItem returns null.
   */
  private var menu: Menu? = null

  /**
   * Assigned in setupRecycler and used by bindQuote on every render.
   */
  private lateinit var adapter: BackgroundAdapter
  private val backgroundPicker = ImagePickerHandler()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.quote_share_activity)

    quoteId = intent.getQuoteId()
    quoteRef = intent.getQuoteRef()
    readingContext = intent.getReadingContext()

    setupActionBar()

    sentenceView.textAlignment = View.TEXT_ALIGNMENT_CENTER

    // Has to run before connect, because bindQuote calls the lateinit adapter.
    setupRecycler()

    connect(
        store = store,
        lifecycleOwner = this,
        mapStateToProps = { state -> toProps(state) },
        render = { props, _ -> bindQuote(props) },
    )
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.share_quote_menu, menu)

    this.menu = menu
    // Sharing stays disabled while no quote id is known; bindQuote re-checks this after each state
    // change.
    findShareItem()?.apply {
      isEnabled = quoteId != null
    }

    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.change_background -> {
        backgroundPicker.showImageSourceDialog(
            this,
            type = ImagePickerHandler.ImageSource.SHARE,
            title = getString(R.string.choose_background))
      }
      R.id.share_quote -> shareCard()
    }

    return false
  }

  override fun onActivityResult(
      requestCode: Int,
      resultCode: Int,
      data: Intent?
  ) {
    // Picker results for the share request codes are consumed here; all other results go to super.
    if (handleImageResult(requestCode, resultCode, data)) return

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onStart() {
    super.onStart()

    // Runs on every start, so returning to the screen fetches the quote and backgrounds again.
    fetchQuote()
  }

  private fun setupActionBar() {
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.title = getString(R.string.share_quote_title)
  }

  private fun shareCard() {
    // Without an id, nothing is dispatched and no image is built.
    val quoteId = quoteId ?: return

    // Dispatched before the bitmap is rendered, so it is sent even if the export below fails.
    store dispatch QuotesRequests.PostShare(quoteId)

    try {
      // The drawing cache captures the container as it is currently laid out, including the
      // background image, gradient and text colors.
      quoteContainer.isDrawingCacheEnabled = true
      quoteContainer.buildDrawingCache()

      val bitmap = quoteContainer.drawingCache

      // This local shadows the activity's cacheDir and points to a quote_cards subfolder inside
      // it, which is created if it is missing.
      val cacheDir = File(cacheDir, "quote_cards")
      if (!cacheDir.exists()) {
        cacheDir.mkdirs()
      }

      // createTempFile adds a unique part to the name, so each share writes a new file instead of
      // overwriting the last one.
      val tempFile = File.createTempFile("quote", ".jpg", cacheDir)
      FileOutputStream(tempFile).use { fileOutputStream ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)
      }

      // The authority is the package name plus ".fileprovider". The read-grant flag lets the
      // receiving app open the content URI.
      val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", tempFile)
      val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_STREAM, uri)
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        type = "image/jpeg"
      }

      startActivity(
          Intent.createChooser(
              shareIntent,
              getString(R.string.share_quote_title)))
    } catch (tr: Throwable) {
      // Any failure, from building the cache through starting the chooser, is logged and reported
      // with a toast.
      eventReporter.logError("quote share error", tr)

      store dispatch FeedbackAction.ShowToast(getString(R.string.card_share_error))
    } finally {
      // Runs on success and on failure, so the cached bitmap is always released.
      quoteContainer.destroyDrawingCache()
    }
  }

  private fun handleImageResult(
      requestCode: Int,
      resultCode: Int,
      data: Intent?
  ): Boolean {
    // Returns true for both share picker codes whatever the result code, so those results never
    // reach super.
    when (requestCode) {
      RequestCode.IMAGE_PICKER_CAMERA_SHARE.toRequestCode(),
      RequestCode.IMAGE_PICKER_GALLERY_SHARE.toRequestCode() -> {
        when (resultCode) {
          Activity.RESULT_OK -> showImage(
              imageUrl = null,
              bitmap = backgroundPicker.getBitmapFromResult(this, data))
          Activity.RESULT_CANCELED -> {
            // user cancelled Image capture
          }
          else -> {
            store dispatch FeedbackAction.ShowToast(
                getString(R.string.io_error_get_picture)
            )
          }
        }

        return true
      }
      else -> return false
    }
  }

  private fun showImage(
      imageUrl: String?,
      bitmap: Bitmap?
  ) {
    // A URL takes precedence and is requested at the current width of backgroundImageView.
    if (imageUrl != null) {
      AppHolder.imageLoader()
          .load(ImageUrls.withWidth(imageUrl, backgroundImageView.width))
          .into(backgroundImageView)
    } else if (bitmap != null) {
      backgroundImageView.setImageBitmap(bitmap)
    } else {
      // With neither a URL nor a bitmap, the card is left unchanged, keeping its current text
      // colors and gradient visibility.
      return
    }

    // Switches to white text so it stays readable over the image.
    sentenceView.textColor = Color.WHITE
    authorNameView.setTextColor(Color.WHITE)
    bookTitleView.setTextColor(Color.WHITE)

    // Has to come before the visibility change so that the gradient appearing is animated within
    // scrollView.
    TransitionManager.beginDelayedTransition(scrollView)
    backgroundGradient.visibility = View.VISIBLE
  }

  private fun setupRecycler() {
    backgroundRecyclerView.layoutManager = UnpredictiveLinearLayoutManager(
        this,
        RecyclerView.HORIZONTAL,
        false)

    adapter = BackgroundAdapter()
    // Tapping a background passes its URL to showImage.
    adapter.setOnBackgroundSelected { imageUrl ->
      showImage(
          imageUrl = imageUrl,
          bitmap = null)
    }

    backgroundRecyclerView.adapter = adapter
  }

  private fun fetchQuote() {
    // If both an id and a ref are present, both fetches are dispatched. Backgrounds are always
    // fetched.
    quoteId?.let {
      store dispatch QuotesRequests.FetchById(
          it,
          readingContext,
          null)
    }
    quoteRef?.let { ref ->
      store dispatch QuotesRequests.FetchByRef(
          ref,
          readingContext,
          null)
    }
    store dispatch QuotesRequests.FetchBackgrounds()
  }

  private fun toProps(state: AppState): Props {
    // Looks up by id within the reading context's namespace first. It falls back to the ref lookup
    // when the id is null or not yet in the store.
    val quote = quoteId?.let {
      state.quotes.ns(readingContext).quotesById[it]
    }
        ?: quoteRef?.let { ref ->
          state.quotes.ns(readingContext).quotesByRef[ref]
        }

    // The form is resolved from the quote's formId and is null while the quote is missing.
    return Props(
        quote = quote,
        form = quote?.formId?.let { formId ->
          state.forms.objects[formId]
        },
        backgrounds = state.quotes.backgrounds
    )
  }

  private fun bindQuote(props: Props) {
    // Updated on every state change. If the quote is not in the store, the current id is kept.
    quoteId = props.quote?.id ?: quoteId

    sentenceView.text = props.quote?.text

    // Empty when there is no form or no title; otherwise formatted through the share title string
    // resource.
    bookTitleView.text = props.form?.title?.let { title ->
      StringFormatter.format(
          context = this,
          resId = R.string.share_quote_book_title,
          delegate = RichTextHelper(this),
          formatArgs = *arrayOf(title))
    }
        ?: ""

    // Only the first author is shown, and the view is empty when the author list is empty.
    authorNameView.text = props.form?.authors?.firstOrNull()?.name?.let { name ->
      StringFormatter.format(
          context = this,
          resId = R.string.share_quote_author_name,
          delegate = RichTextHelper(this),
          formatArgs = *arrayOf(name))
    }
        ?: ""

    // On every render the whole list is replaced and fully refreshed.
    adapter.setItems(props.backgrounds)
    adapter.notifyDataSetChanged()

    findShareItem()?.apply {
      isEnabled = quoteId != null
    }
  }

  private fun findShareItem(): MenuItem? {
    return menu?.findItem(R.id.share_quote)
  }

  private data class Props(
      val quote: Quote? = null,
      val form: Form? = null,
      val backgrounds: List<String> = emptyList()
  )

  companion object {
    fun start(
        context: Context,
        quoteId: String? = null,
        quoteRef: QuoteRef? = null,
        readingContext: ReadingContext?
    ) {
      // Each extra is added only when its value is non-null.
      context.startActivity(Intent(context, QuoteShareActivity::class.java).apply {
        quoteId?.let { putQuoteId(it) }
        quoteRef?.let { putQuoteRef(it) }
        readingContext?.let { putReadingContext(it) }
      })
    }
  }
}
