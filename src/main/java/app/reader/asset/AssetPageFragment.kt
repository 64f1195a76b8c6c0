/*
 * Displays one page of an asset inside the reader and lays highlights, quote markers and touch
 * handling over it, all driven by app state. Each store pass sets whether gestures are enabled and
 * clears the on-page selection when the state selection disappears. It also asks the inner
 * renderer object to draw when the selection changes. That object launches a coroutine that gets a
 * PageRenderer from the host callbacks, draws into the page container, hides the loading indicator
 * and passes the page's content elements to the interaction view. The drawn page's sentences go to
 * the decorations object, whose own store connection recomputes highlights and markers for exactly
 * those sentences. Lifecycle hooks cancel rendering on stop, restart it on start and release the
 * page when the view is destroyed.
 */
package app.reader.asset

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.garvira.android.R
import com.airbnb.lottie.LottieAnimationView
import com.garvira.android.extensions.displayMetrics
import com.garvira.android.features.reader.ReaderPrivacyPostTargets
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.SelectionToolbarController
import com.garvira.android.features.reader.asPrivacyPostTargets
import com.garvira.android.features.reader.views.HighlightsView
import com.garvira.android.features.reader.views.PageInteractionsView
import com.garvira.android.features.reader.views.PageInteractionsView.Interaction
import com.garvira.android.features.reader.views.QuoteDecoration
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.AudioContent
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.gutenberg.ContentElement
import com.garvira.gutenberg.PageRenderer
import app.core.RequestCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.core.Logger
import org.rekotlin.Action
import kotlin.math.roundToInt

/**
 * The Props type is what mapStateToProps produces and what render receives together with the
 * previous value.
 */
class AssetPageFragment : ReaderGestureFragment<AssetPageFragment.Props>(R.layout.fragment_asset_page) {

  /**
   * A data class, so render can compare selections between passes with plain equality.
   */
  data class Props(
    val theme: ReaderTheme,
    val readingContext: ReadingContext?,
    val currentPosition: ReaderPosition?,
    val privacyPostTargets: ReaderPrivacyPostTargets,
    val isOffline: Boolean,
    val selection: ReaderSelection?,
    val audioAnnotation: AudioContent.Annotation?,
    val isUserConnected: Boolean,
  ) {
    companion object {
      /**
       * privacyPostTargets falls back to a default ReaderPrivacyPostTargets when there is no
       * reading context. audioAnnotation is null unless the current audio content is an
       * Annotation.
       */
      fun fromState(state: AppState) = Props(
        theme = state.reader.settings.theme,
        readingContext = state.reader.readingContext,
        currentPosition = state.reader.navigationStack.currentPosition,
        privacyPostTargets = state.reader.readingContext?.asPrivacyPostTargets() ?: ReaderPrivacyPostTargets(),
        isOffline = state.ui.isOffline,
        selection = state.reader.selection,
        audioAnnotation = state.audioContent.audioContent as? AudioContent.Annotation,
        isUserConnected = state.auth.id != null,
      )
    }
  }

  /**
   * Implemented by the hosting context and captured in onAttach. Every call site uses a safe call,
   * so a host without it gets no rendering, paging or zoom reports.
   */
  interface PageCallbacks {
    fun onZoomChanged(assetId: String, pageIndex: Int, scale: Float)
    /**
     * A null result makes doRun return without drawing, so the loading indicator stays visible.
     */
    suspend fun getPageRenderer(assetId: String): PageRenderer?
    fun onPageChanged(assetId: String, pageIndex: Int)
    /**
     * Gates selection handling, publishing of the selected text and zoom resets.
     */
    fun isPageRendered(assetId: String, pageIndex: Int): Boolean
    fun onQuotesChanged(pageIndex: Int, quotes: List<Quote>)
    fun onEdgeRight()
    fun onEdgeLeft()
  }

  /**
   * With the delayLoadingIndicator factory no asset id is stored, so this is null and every method
   * that needs it returns early.
   */
  private val assetId get() = arguments?.getString(ARG_ASSET_ID)
  /**
   * Defaults to 0 when there are no arguments or no stored index.
   */
  private val pageIndex get() = arguments?.getInt(ARG_PAGE_INDEX) ?: 0
  /**
   * Defaults to true, so the indicator is delayed unless a caller explicitly asks otherwise.
   */
  private val shouldDelayLoading get() = arguments?.getBoolean(ARG_DELAY_LOADING_INDICATOR, true) ?: true

  companion object Factory {
    private const val ARG_ASSET_ID = "assetId"
    private const val ARG_PAGE_INDEX = "pageIndex"
    private const val ARG_DELAY_LOADING_INDICATOR = "delayLoadingIndicator"

    /**
     * This variant always delays the loading indicator.
     */
    fun newInstance(assetId: String, pageIndex: Int) = AssetPageFragment().apply {
      arguments = Bundle().apply {
        putString(ARG_ASSET_ID, assetId)
        putInt(ARG_PAGE_INDEX, pageIndex)
        putBoolean(ARG_DELAY_LOADING_INDICATOR, true)
      }
    }

    /**
     * Stores only the indicator flag. The resulting fragment has no asset id or page index, so it
     * never renders a page.
     */
    fun newInstance(delayLoadingIndicator: Boolean) = AssetPageFragment().apply {
      arguments = Bundle().apply {
        putBoolean(ARG_DELAY_LOADING_INDICATOR, delayLoadingIndicator)
      }
    }
  }

  /**
   * Set in onAttach and cleared in onDetach.
   */
  private var callbacks: PageCallbacks? = null
  /**
   * The latest props from render, reused by reloadRenderer, onStart, the permission result and
   * startRecordAudio.
   */
  private var props: Props? = null

  private var selectionToolbar: SelectionToolbarController? = null

  /**
   * Keeps its own store connection whose mapping depends on the current page sentences, so
   * decorations follow both state changes and newly drawn content.
   */
  private val decorationsRenderer = object {
    // The mapping closure reads sentences each time it is evaluated. render then receives both the
    // current and the previous mapped value.
    private val connection = store.connect(
      this@AssetPageFragment,
      { QuotesHandlerProps.fromState(it, sentences) },
      { current, previous -> render(current, previous) }
    )

    // The connection is invalidated only when the list actually differs, so redrawing the same
    // page does not start an extra decoration pass.
    var sentences = listOf<ContentElement.Sentence>()
      set(value) {
        if (field == value) return
        field = value
        connection.invalidate()
      }

    // Every assignment reports to the host with this page index, even when the list is equal to
    // the old one.
    var quotes = listOf<Quote>()
      set(quotes) {
        field = quotes
        callbacks?.onQuotesChanged(pageIndex, quotes)
      }

    // The published quotes are the bookmarks in this page's range. Highlights are built from
    // colored quotes first, and then the navigation position and the audio selection override
    // them.
    fun render(current: QuotesHandlerProps, previous: QuotesHandlerProps?) {
      quotes = current.bookmarks.orEmpty()
      view?.let { view ->
        val context = view.findViewById<RelativeLayout>(R.id.quoteDecorationsLayout).context
        val quoteMarkerDimension = context.resources.getDimensionPixelSize(R.dimen.quote_marker_size)

        // A quote counts only if it has a me color and its sentence is on this page. For example,
        // on a page holding sentences 10 to 15, a colored quote on 12 is kept and one on 20 is
        // dropped. When several quotes share a sentence, toMap keeps the last one.
        val highlightsColorBySentence = current.quotes.mapNotNull { quote ->
          val sentence = sentences.firstOrNull { it.sentenceId == quote.sentenceId }
          val colorRes = quote.me?.color ?: return@mapNotNull null
          val color = sentence ?: return@mapNotNull null
          color to ContextCompat.getColor(view.context, current.theme.getHighlightColor(colorRes))
        }.toMap<ContentElement, Int>().toMutableMap()

        // A sentence reached from a quote or a search gets the divider color, replacing any quote
        // color it had.
        when (current.currentPosition) {
          is ReaderPosition.Sentence -> if (current.currentPosition.source == ReaderPosition.Source.Quote || current.currentPosition.source == ReaderPosition.Source.Search) {
            sentences.firstOrNull { it.sentenceId == current.currentPosition.sentenceId }?.let { sentence ->
              highlightsColorBySentence[sentence] = ContextCompat.getColor(view.context, current.theme.dividerColor)
            }
          }
          else -> Unit
        }

        // The recording selection's own sentence element is used, including its rects. It is
        // highlighted when its page span covers this page: with first 3 and last 4, page 4
        // qualifies and page 5 does not.
        when (val selection = current.audioAnnotation?.selection) {
          is ReaderSelection.Sentence -> {
            val sentence = selection.sentenceElement
            if (sentence.firstPageIndex <= pageIndex && sentence.lastPageIndex >= pageIndex) {
              highlightsColorBySentence[sentence] = ContextCompat.getColor(view.context, current.theme.dividerColor)
            }
          }
          else -> Unit
        }

        view.findViewById<HighlightsView>(R.id.highlightsView).apply {
          setHighlights(highlightsColorBySentence.map { HighlightsView.Item(it.key.rects, it.value) }, current.theme.isLight)
        }

        // The markers are rebuilt from scratch on every pass, so the old views are removed before
        // new ones are added.
        view.findViewById<RelativeLayout>(R.id.quoteDecorationsLayout).run {
          removeAllViews()
          current.quoteDecorations.forEach { quoteDecoration ->
            val sentenceRect = quoteDecoration.sentence.rects.fold(RectF()) { rect, newRect ->
              rect.apply { union(newRect) }
            }
            val topMargin = sentenceRect.top.roundToInt()
            val decorationView = quoteDecoration.createView(this@AssetPageFragment, context)
            decorationView.layoutParams = RelativeLayout.LayoutParams(quoteMarkerDimension, quoteMarkerDimension).apply {
              // Places the marker 8dp above the sentence top. At a density of 2.5 and a top of
              // 200px, that gives 200 - 20 = 180.
              this.topMargin = topMargin - (8 * context.displayMetrics.density).roundToInt()
            }
            addView(decorationView)
          }
        }
      }

      // Fetches on the first pass or when the reading context changes, even when there is no view.
      if (previous == null || previous.readingContext != current.readingContext) {
        fetchQuotes(current)
      }
    }

    // Needs a reading context, a form id, a segmentation id and at least one sentence. It then
    // requests the quotes from the first sentence id through the last one on this page.
    private fun fetchQuotes(current: QuotesHandlerProps) {
      val readingContext = current.readingContext ?: return
      val formId = current.formId ?: return
      val segmentationId = current.segmentationId ?: return
      val firstSentenceId = sentences.firstOrNull()?.sentenceId ?: return
      val lastSentenceId = sentences.lastOrNull()?.sentenceId ?: return
      store dispatch QuotesRequests.FetchInSegmentation(formId, segmentationId, firstSentenceId, lastSentenceId, readingContext)
    }
  }

  /**
   * True only when the host reports this page as rendered, the selection is in this asset, the
   * text is not blank and the selection spans this page. A Custom selection starting on page 2 and
   * ending on page 4 is accepted by page 3.
   */
  private fun canHandleSelection(selection: ReaderSelection, text: String?): Boolean {
    val assetId = assetId ?: return false
    if (callbacks?.isPageRendered(assetId, pageIndex) == true && selection.assetId == assetId && text != null && text.isNotBlank()) {
      when (selection) {
        is ReaderSelection.Sentence -> if (selection.sentenceElement.firstPageIndex <= pageIndex && selection.sentenceElement.lastPageIndex >= pageIndex) {
          return true
        }
        is ReaderSelection.Custom -> if (selection.startElement.firstPageIndex <= pageIndex && selection.endElement.lastPageIndex >= pageIndex) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Reveals the loading indicator after a delay. It is cancelled by the first finished render and
   * by onDestroyView.
   */
  private var loadingJob: Job? = null

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // The 500 ms delay keeps fast renders from flashing the indicator, because doRun cancels this
    // job and hides the indicator when it finishes first.
    if (shouldDelayLoading) {
      loadingJob = launch {
        delay(500)
        view.findViewById<LottieAnimationView>(R.id.loadingIndicator).visibility = View.VISIBLE
      }
    } else {
      view.findViewById<LottieAnimationView>(R.id.loadingIndicator).visibility = View.VISIBLE
    }

    val pageInteractions = view.findViewById<PageInteractionsView>(R.id.pageInteractions)
    pageInteractions.onInteraction = { event -> onInteraction(event) }
    // Reports false until a page has been drawn.
    pageInteractions.interactiveGesturePending = { renderer.renderedPage?.isVisible ?: false }

    val coordinatorLayout = view.findViewById<FrameLayout>(R.id.selectionToolbarContainer)

    val edgeWidth = view.context.resources.getDimension(R.dimen.selection_toolbar_edge_width)
    val edgeHeight = view.context.resources.getDimension(R.dimen.selection_toolbar_edge_height)
    val dismissDistance = view.context.resources.getDimension(R.dimen.selection_toolbar_dismiss_distance)

    val dismissControlsDistance = view.context.resources.getDimension(R.dimen.selection_toolbar_dismiss_controls_distance)

    // The toolbar asks canHandleSelection whether this page should respond. A null selection never
    // starts a recording.
    selectionToolbar = SelectionToolbarController(
      this,
      coordinatorLayout,
      edgeWidth,
      edgeHeight,
      dismissDistance,
      dismissControlsDistance,
      canHandleSelection = { selection, text -> canHandleSelection(selection, text) },
      startRecordAudio = { selection, readingContext -> selection?.let { startRecordAudio(it, readingContext) } }
    )
  }

  private fun toNavigationAction(uri: Uri): Action? {
    val authority = uri.authority?.takeIf(String::isNotBlank) ?: return null
    return when (val fragment = uri.encodedFragment) {
      null, "" -> ReaderActions.SetCurrentPosition(ReaderPosition.Asset(authority, ReaderPosition.Source.Navigation))
      else -> ReaderActions.SetCurrentPosition(ReaderPosition.Anchor(authority, fragment, null, ReaderPosition.Source.Navigation))
    }
  }

  /**
   * The immersive flags are ORed into the existing ones, so no flag that is already set gets
   * cleared.
   */
  private fun hideChrome() {
    store dispatch ReaderActions.HideChrome()
    activity?.window?.apply {
      decorView.systemUiVisibility = decorView.systemUiVisibility or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE
    }
  }

  /**
   * http and https links open externally, and gllink links become store navigation. A gllink with
   * no usable authority is logged as an error. Any other scheme, including none at all, is only
   * logged.
   */
  private fun openHyperlink(hyperlink: ContentElement.Hyperlink) {
    val uri = hyperlink.url.toUri()
    when (uri.scheme) {
      "http", "https" -> {
        Logger info "Opening external URL '${hyperlink.url}."
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
      }
      "gllink" -> {
        val action = toNavigationAction(uri)
        if (action != null) {
          Logger info "Navigating to internal URL '${hyperlink.url}'."
          store dispatch action
        } else {
          eventReporter.logError("malformed internal hyperlink", metadata = mapOf("url" to uri.toString()))
        }
      }
      else -> eventReporter.logInfo("unsupported hyperlink", metadata = mapOf("url" to hyperlink.url))
    }
  }

  /**
   * Selecting also hides the chrome, so the selection toolbar is not covered.
   */
  private fun onInteraction(event: Interaction) {
    when (event) {
      is Interaction.SelectEvent -> {
        store dispatch ReaderActions.SetSelection(event.selection)
        store dispatch ReaderActions.HideChrome()
      }
      is Interaction.TapHyperlinkEvent -> openHyperlink(event.hyperlink)
      is Interaction.TapThroughEvent -> toggleSelectionOrChrome(event.x, event.y)
      is Interaction.PanZoomEvent -> applyZoomTransform(event)
      is Interaction.DismissEvent -> {
        store dispatch ReaderActions.DeselectAll()
      }
    }
  }

  /**
   * Every finished render hands its sentences to the decorations object, which rebuilds only when
   * they changed.
   */
  private fun handleTextSelection(page: PageRenderer.RenderedPage) {
    decorationsRenderer.sentences = page.sentences

    assetId?.let { assetId ->
      // Only the page currently rendered for this asset publishes its text as the selected text
      if (callbacks?.isPageRendered(assetId, pageIndex) == true) {
        store dispatch ReaderActions.SetSelectedText(page.text)
      }
    }
  }

  /**
   * Hides both overlays during pan and zoom and applies the same scale and translation to them and
   * to the rendered page, so markers stay aligned with the text.
   */
  private fun applyZoomTransform(event: Interaction.PanZoomEvent) {
    val root = view ?: return
    val assetId = assetId ?: return
    root.handler.removeCallbacks(decorationsRevealRunnable)
    val quoteDecorationsLayout = root.findViewById<RelativeLayout>(R.id.quoteDecorationsLayout)
    quoteDecorationsLayout.visibility = View.INVISIBLE
    val highlightsView = root.findViewById<HighlightsView>(R.id.highlightsView)
    highlightsView.visibility = View.INVISIBLE

    // Each event cancels the pending reveal and posts it again. With events arriving every 16 ms,
    // the overlays reappear 150 ms after the last one.
    root.handler.postDelayed(decorationsRevealRunnable, HIDE_QUOTES_DURATION)

    val quoteDecorationsContainer = root.findViewById<ConstraintLayout>(R.id.quoteDecorationsContainer)
    val views = listOf<View>(quoteDecorationsContainer, highlightsView)
    renderer.renderedPage?.setLayout(event.scale, event.translationX, event.translationY)
    views.forEach {
      it.scaleX = event.scale
      it.scaleY = event.scale
      it.translationX = event.translationX
      it.translationY = event.translationY
    }
    callbacks?.onZoomChanged(assetId, pageIndex, event.scale)
  }

  /**
   * Owns the drawn page and the in-flight render job. The params it remembers decide whether a new
   * request must actually draw.
   */
  private val renderer = object {
    var renderedPage: PageRenderer.RenderedPage? = null
      private set
    private var renderJob: Job? = null
    private var params: PageRenderer.Params? = null
    // Set through setRenderingSuppressed, read into reloadImages by buildParams, and reset after
    // each completed render.
    var suppressed = false

    // The params hold the page index, the reloadImages flag and the selection boundaries. A change
    // in the selection or in suppressed therefore makes run draw again.
    private fun buildParams(props: Props): PageRenderer.Params {
      val params = PageRenderer.Params(pageIndex = pageIndex, reloadImages = suppressed)
      return when (props.selection) {
        null -> params
        else -> params.copy(selectionStartCFI = props.selection.startElement.startCFI, selectionEndCFI = props.selection.endElement.endCFI)
      }
    }

    // Returns without drawing if the asset id, the host renderer or the page container is missing.
    // The previous page is passed to renderPage along with the new params.
    private suspend fun doRun(params: PageRenderer.Params, readerTheme: ReaderTheme) {
      val assetId = assetId ?: return
      val pageRenderer = callbacks?.getPageRenderer(assetId) ?: return
      val container = view?.findViewById<FrameLayout>(R.id.pageContainer) ?: return

      // The old element lists are captured before drawing so that changes can be detected
      // afterwards.
      val oldRenderedPage = renderedPage
      val oldSentences = oldRenderedPage?.sentences ?: emptyList()
      val oldWords = oldRenderedPage?.words ?: emptyList()
      val oldHyperlinks = oldRenderedPage?.hyperlinks ?: emptyList()
      val oldInteractives = oldRenderedPage?.interactives ?: emptyList()

      renderedPage = pageRenderer.renderPage(params, container, oldRenderedPage)
      callbacks?.onPageChanged(assetId, pageIndex)
      suppressed = false

      loadingJob?.cancel()
      loadingJob = null
      view?.findViewById<LottieAnimationView>(R.id.loadingIndicator)?.visibility = View.GONE

      // The interaction view gets new content only when one of the four lists changed. A rerender
      // for a new selection with identical elements skips setContent.
      if (renderedPage?.sentences != oldSentences ||
        renderedPage?.words != oldWords ||
        renderedPage?.hyperlinks != oldHyperlinks ||
        renderedPage?.interactives != oldInteractives
      ) {
        val contentElements = renderedPage!!.run { sentences + words + hyperlinks + interactives }
        view?.findViewById<PageInteractionsView>(R.id.pageInteractions)?.setContent(assetId, contentElements, readerTheme)
      }

      handleTextSelection(renderedPage!!)
    }

    // Skips the request when its params equal the last requested ones, unless forced, and cancels
    // any render in flight. The idling counter is incremented before launch and decremented on
    // completion, which includes cancellation.
    fun run(props: Props, force: Boolean = false) {
      val params = buildParams(props)
      if (!force && params == this.params) return

      renderJob?.cancel()

      this.params = params
      val idlingResource = appIdlingResource.apply { increment() }
      val job = launch { doRun(params, props.theme) }
      job.invokeOnCompletion { idlingResource.decrement() }
      this.renderJob = job
    }

    // Clearing params here lets onStart redraw after onStop interrupted a render.
    fun cancelJob() {
      // A render stopped before it finished leaves no params, so the next run renders again; a
      // finished one keeps them, so a restart with the same props does not render twice.
      if (renderJob?.isActive == true) params = null
      renderJob?.cancel()
      renderJob = null
    }

    // Besides cancelling, drops params so any later run draws again, and recycles the page.
    fun release() {
      cancelJob()
      params = null
      renderedPage?.recycle()
      renderedPage = null
    }
  }

  /**
   * Forces a redraw with the last props even when the params are unchanged. It does nothing before
   * the first render.
   */
  fun reloadRenderer() {
    props?.let {
      renderer.run(it, force = true)
    }
  }

  /**
   * Posted by applyZoomTransform to show both overlays again once zooming pauses.
   */
  private val decorationsRevealRunnable = Runnable {
    view?.findViewById<RelativeLayout>(R.id.quoteDecorationsLayout)?.visibility = View.VISIBLE
    view?.findViewById<HighlightsView>(R.id.highlightsView)?.visibility = View.VISIBLE
  }

  /**
   * Returns the bookmarks in this page's range, as last assigned by the decorations render.
   */
  fun getQuotes() = decorationsRenderer.quotes

  /**
   * Does not draw by itself. The next run builds params with reloadImages true, which differ from
   * the cached ones, so that run is not skipped.
   */
  fun setRenderingSuppressed() {
    renderer.suppressed = true
  }

  /**
   * Does nothing until a page has been drawn.
   */
  fun finishRender() {
    renderer.renderedPage?.scrollToTop()
  }

  override fun mapStateToProps(state: AppState) = Props.fromState(state)

  /**
   * Theme and other prop changes alone do not redraw here. Only the first props and selection
   * changes reach the renderer.
   */
  override fun render(props: Props, prevProps: Props?) {
    this.props = props

    assetId?.let {
      // Pages the host does not consider rendered have their zoom reset.
      if (callbacks?.isPageRendered(it, pageIndex) != true) {
        view?.findViewById<PageInteractionsView>(R.id.pageInteractions)?.resetZoom()
      }
    }
    view?.findViewById<PageInteractionsView>(R.id.pageInteractions)?.run {
      // Disable gestures while an audio annotation is being recorded
      val isRecordActive = props.audioAnnotation?.state?.isRecordActive() ?: false
      // Gestures stay off when no privacy target is available, and also while a recording is
      // active.
      val enabled = props.privacyPostTargets.any && !isRecordActive
      areGesturesEnabled = enabled
    }

    // Clears the on-page selection only on the transition from selected to unselected.
    if (props.selection == null && prevProps?.selection != null) {
      view?.findViewById<PageInteractionsView>(R.id.pageInteractions)?.clearSelection()
    }

    if (prevProps == null || props.selection != prevProps.selection) {
      renderer.run(props)
    }
  }

  override fun onAttach(context: Context) {
    // A host that does not implement the interface leaves callbacks null.
    callbacks = context as? PageCallbacks
    super.onAttach(context)
  }

  override fun onDestroyView() {
    loadingJob?.cancel()
    loadingJob = null

    // Cancels any render and recycles the drawn page while the view still exists.
    renderer.release()

    super.onDestroyView()
  }

  override fun onDetach() {
    callbacks = null
    super.onDetach()
  }

  /**
   * Acts only on the record-audio request code with its first result granted. It restores the
   * selection kept in the pending annotation and restarts the recording flow, which now passes the
   * permission check.
   */
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == RequestCode.REQUEST_RECORD_AUDIO_PERMISSION.toRequestCode() &&
      grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
    ) {
      props?.let {
        it.audioAnnotation?.selection?.let { selection ->
          store dispatch ReaderActions.SetSelection(selection)
          store dispatch ReaderActions.HideChrome()
          startRecordAudio(selection, props?.readingContext)
        }
      }
    }
  }

  /**
   * Checks run in order: an activity must exist, the user must be connected, and the device must
   * be online, and only then is the permission checked. When props is null, the login and offline
   * checks are skipped.
   */
  private fun startRecordAudio(
    selection: ReaderSelection,
    readingContext: ReadingContext?
  ) {
    val activity = activity ?: return
    val props = props
    if (props != null && !props.isUserConnected) {
      store dispatch AuthActions.RequestLogin()
      return
    }

    if (props != null && props.isOffline) {
      store dispatch FeedbackAction.ShowSnackbar(R.string.record_audio_offline)
      return
    }

    if (ContextCompat.checkSelfPermission(
        activity, Manifest.permission.RECORD_AUDIO
      ) == PackageManager.PERMISSION_GRANTED
    ) {
      // With the permission already granted, the annotation goes straight to asking to record, and
      // the start is tracked.
      store dispatch AudioActions.SetAudioContent(
        AudioContent.Annotation(
          selection = selection,
          readingContext = readingContext,
          state = AudioContent.State.ASKING_FOR_RECORD
        )
      )
      trackRecordAudioStart()
    } else {
      // Without the permission, the annotation is stored awaiting permission, so
      // onRequestPermissionsResult can pick up its selection later.
      store dispatch AudioActions.SetAudioContent(
        AudioContent.Annotation(
          selection = selection,
          readingContext = readingContext,
          state = AudioContent.State.ASKING_FOR_PERMISSION
        )
      )
      // Uses the same request code that onRequestPermissionsResult checks.
      store dispatch FeedbackAction.AskForPermissionDialog(
        titleResId = R.string.record_audio_permission_title,
        messageResId = R.string.record_audio_permission_message,
        iconResId = R.drawable.ic_record_audio,
        permissions = arrayOf(Manifest.permission.RECORD_AUDIO),
        requestCode = RequestCode.REQUEST_RECORD_AUDIO_PERMISSION.toRequestCode(),
        fragmentId = id
      )
    }
  }

  private fun trackRecordAudioStart() {
    eventReporter.track(
      analytics.Action.MetadataAction(
        "Start Record Audio Content",
        mapOf(
          "context" to AudioRequests.From.READER.analyticsPropertyName,
          "type" to AudioRequests.Type.ANNOTATION.analyticsPropertyName
        )
      )
    )
  }

  /**
   * For example, with a width of 1080 and an edge width of 100, a tap beyond 980 pages right and a
   * tap below 100 pages left.
   */
  override fun toggleSelectionOrChrome(x: Float, y: Float) {
    // Taps on the page edges navigate unless the page is zoomed
    view?.let {
      if (!it.findViewById<PageInteractionsView>(R.id.pageInteractions).isZoomed) {
        if (x > (it.width - resources.getDimension(R.dimen.reader_navigation_edge_width))) {
          callbacks?.onEdgeRight()
          return
        }
        if (x < resources.getDimension(R.dimen.reader_navigation_edge_width)) {
          callbacks?.onEdgeLeft()
          return
        }
      }
    }

    // While an audio recording is active, hide the chrome instead of toggling it
    val audioContent = store.state.audioContent.audioContent
    val hasAudioContent = audioContent?.state?.isRecordActive() ?: false
    if (hasAudioContent) {
      hideChrome()
      return
    }

    super.toggleSelectionOrChrome(x, y)
  }

  override fun onStart() {
    super.onStart()
    // A render cancelled by onStop runs again; unchanged props are not rendered again on start.
    props?.let { renderer.run(it) }
  }

  override fun onStop() {
    // A finished render keeps its params, so the matching run in onStart is skipped.
    renderer.cancelJob()
    super.onStop()
  }

  /**
   * A data class, so the connection can compare successive values and render can detect reading
   * context changes.
   */
  private data class QuotesHandlerProps(
    val formId: String?,
    val segmentationId: String?,
    val readingContext: ReadingContext?,
    val theme: ReaderTheme,
    val quotes: List<Quote>,
    val bookmarks: List<Quote>?,
    val quoteDecorations: List<QuoteDecoration>,
    val currentPosition: ReaderPosition?,
    val audioAnnotation: AudioContent.Annotation?
  ) {

    companion object {
      /**
       * Every list is limited to this page's sentence id range, inclusive. With sentences 10 to
       * 15, only quotes on ids 10 through 15 are included.
       */
      fun fromState(state: AppState, sentences: List<ContentElement.Sentence>): QuotesHandlerProps {
        val formId = state.reader.formId
        val segmentationId = state.reader.segmentationId
        val firstSentenceId = sentences.firstOrNull()?.sentenceId
        val lastSentenceId = sentences.lastOrNull()?.sentenceId

        // Requires a form id and at least one sentence. The quotes are sorted by sentence id, so
        // the highlight map keeps the last quote of each sentence in that order.
        val quotes = if (formId != null && firstSentenceId != null && lastSentenceId != null) {
          state.quotes.ns(state.reader.readingContext).quotesByRef.values
            .filter { quote: Quote -> quote.formId == formId && quote.sentenceId >= firstSentenceId && quote.sentenceId <= lastSentenceId }
            .sortedBy { it.sentenceId }
        } else {
          emptyList()
        }

        // Only sentences with rects get a marker, each built from a QuoteRef that carries the
        // sentence text. Sentences for which create returns null are skipped.
        val quoteDecorations = if (formId != null && segmentationId != null) {
          sentences
            .filter { it.rects.isNotEmpty() }
            .mapNotNull { sentence ->
              QuoteRef(formId, segmentationId, sentenceId = sentence.sentenceId).also {
                it.text = sentence.text
              }.let { quoteRef ->
                QuoteDecoration.create(quoteRef, sentence, state)
              }
            }
        } else {
          emptyList()
        }

        // Keeps quotes whose id appears among the bookmark items of this form. A form without
        // bookmarks yields none, and the result is not sorted.
        val bookmarks = if (firstSentenceId != null && lastSentenceId != null) {
          state.quotes.ns(state.reader.readingContext).quotesById.values
            .filter { quote ->
              state.bookmarks.formBookmarks[formId]?.items?.map { it.quoteId }?.contains(quote.id) == true &&
                quote.sentenceId >= firstSentenceId && quote.sentenceId <= lastSentenceId
            }
        } else {
          emptyList()
        }

        return QuotesHandlerProps(
          formId,
          segmentationId,
          state.reader.readingContext,
          state.reader.settings.theme,
          quotes,
          bookmarks,
          quoteDecorations,
          state.reader.navigationStack.currentPosition,
          state.audioContent.audioContent as? AudioContent.Annotation
        )
      }
    }
  }
}

/**
 * Milliseconds the overlays stay hidden after the last pan or zoom event.
 */
private const val HIDE_QUOTES_DURATION = 150L
