/*
 * Runs the book reader screen. onCreate dispatches the open of a form, and each new store state
 * passes through newState to render, which redraws the settings, theme, progress peek and page
 * info. The same state then goes to the listeners: the page navigator, the chrome controller and
 * the search handler. Two store connections fetch the form, segmentation, bookmarks and assets,
 * pick the start position, and attach a reader event source. The page host sends paginators over a
 * channel; each one replaces the old paginator and its speech controller before the pager goes to
 * the current position. Swipes, volume keys and page edge callbacks turn pages and ping progress,
 * and progress is also pinged every minute while the screen is started.
 */
package com.garvira.android.features.reader.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.viewpager.widget.ViewPager
import app.core.AppIdlingResource
import app.reader.asset.AssetPageFragment
import app.reader.pages.AssetPage
import app.reader.pages.BookPaginator
import app.reader.pages.PageAdapter
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getReaderPosition
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setReaderPosition
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.features.reader.AudioRecorderView
import com.garvira.android.features.reader.BookTtsController
import com.garvira.android.features.reader.FontFamily
import com.garvira.android.features.reader.FontSize
import com.garvira.android.features.reader.ReaderDictionaryPanelController
import com.garvira.android.features.reader.ReaderEventSource
import com.garvira.android.features.reader.ReaderPageHost
import com.garvira.android.features.reader.ReaderSearchHandler
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.TextAlignment
import com.garvira.android.features.readaloud.ReadAloudBottomSheet
import com.garvira.android.features.reader.views.BottomBar
import com.garvira.android.features.reader.views.ProgressPeekOverlay
import com.garvira.android.features.reader.views.ReaderSearchPanel
import com.garvira.android.features.reader.views.ReaderSettingsPanel
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.ReadingContextSelectorFragment
import com.garvira.android.ui.ThemableToolbar
import com.garvira.android.ui.base.StoreConnectedActivity
import com.garvira.gutenberg.PageRenderer
import com.garvira.gutenberg.PageRendererBuilder
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * The book reader. It opens a form, has its segmentation and assets fetched, pages the assets in a
 * pager and hosts the reader's chrome: the toolbar, the search and settings panels, the progress
 * bar, the dictionary panel, text to speech and the progress pings.
 */
class ReaderActivity : StoreConnectedActivity(R.layout.activity_reader),
    AssetPageFragment.PageCallbacks, PageAdapter.PageListener {

    /** Follows the store's state while the reader is shown. */
    interface ReaderStateListener {
        /**
         * Called after render with the new state and the one before it; previousState is null when
         * no state was held before.
         */
        fun onStateChanged(state: AppState, previousState: AppState?)

        /**
         * Called on every onStart of the activity, before the chrome state is refreshed.
         */
        fun onStart() {}

        /**
         * Called from onDestroy so the listener can release what it holds.
         */
        fun detach() {}
    }

    /** A state listener that moves the reader's pager. */
    interface ReaderActivityListener : ReaderStateListener

    object IntentLauncher {
        /**
         * Opens the form with no reading context; open adds the new-task flag when the context is
         * not an activity.
         */
        fun open(context: Context, formId: String, position: ReaderPosition? = null) =
            ReaderActivity.open(context, formId, position)
    }

    companion object {
        /** Reading progress is pinged this often while the reader is shown. */
        private const val PING_INTERVAL_MILLIS = 60_000L

        /** Opens the reader at the book that was open in it last. */
        fun newIntent(context: Context): Intent = Intent(context, ReaderActivity::class.java)

        /**
         * The book id is stored as the form id extra, together with the position and the reading
         * context, which are read back in onCreate.
         */
        fun open(
            context: Context,
            bookId: String,
            position: ReaderPosition? = null,
            readingContext: ReadingContext? = null,
        ) {
            val extras = Bundle().apply {
                setFormId(bookId)
                setReaderPosition(position)
                setReadingContext(readingContext)
            }
            val intent = newIntent(context).putExtras(extras)
            // A context that is not an activity, such as the application, has no task to start
            // into, so Android requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun openAtPosition(context: Context, formId: String, position: ReaderPosition, readingContext: ReadingContext?) =
            open(context, formId, position, readingContext)
    }

    /**
     * Set once in onCreate; the page callbacks read its current page and do nothing while it or
     * that page is missing.
     */
    var pagerAdapter: PageAdapter? = null
        private set
    val pageNavigator = ReaderActivityNavigator(this)
    private val chromeController = ChromeController(this)
    /**
     * The navigator and the chrome controller listen from construction; onCreate adds the search
     * handler, and all of them receive onStart, detach and every state.
     */
    private val listeners = mutableListOf<ReaderStateListener>(pageNavigator, chromeController)

    private var paginator: BookPaginator? = null
    private var ttsController: BookTtsController? = null
    private var bookmarks: List<Quote> = emptyList()
    private var eventSource: ReaderEventSource? = null
    /**
     * False until fetchBook has chosen a start position for the current form; it is reset whenever
     * the form id changes, so each form picks its start position once.
     */
    private var startPositionSet = false
    /**
     * Set on a drag and cleared at idle, so only pages settled after the user's own drag count as
     * turns; programmatic pager moves never enter the dragging state.
     */
    private var swiping = false
    /**
     * Set when a context is picked in the selector; render reads it once to suppress a second
     * report and then clears it.
     */
    private var contextChosenInSelector = false
    private lateinit var pageHost: ReaderPageHost
    private lateinit var dictionaryPanel: ReaderDictionaryPanelController

    /**
     * Each of these runs findViewById on every access; nothing is cached.
     */
    val themableToolbar: ThemableToolbar get() = findViewById(R.id.readerToolbar)
    val toolbar: View get() = themableToolbar
    val bottomBar: BottomBar get() = findViewById(R.id.readerBottomBar)
    private val pager: ViewPager get() = findViewById(R.id.app_reader_pager)
    private val settingsPanel: ReaderSettingsPanel get() = findViewById(R.id.readerSettingsPanel)
    private val progressPeek: ProgressPeekOverlay get() = findViewById(R.id.readerProgressPeek)

    /** The reader's load counter: the app's idling resource, busy while a position is resolved. */
    val loadCounter: AppIdlingResource get() = appIdlingResource

    fun readerControllerOf(): BookPaginator? = paginator

    fun stateOf(): AppState? = getState()

    fun menuItemsOf(): List<MenuItem> = themableToolbar.menu.children.toList()

    /** The bookmarks on the page shown. */
    fun bookmarksOf(): List<Quote> = bookmarks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        // Without a form id in the extras, as with newIntent alone, the form already open in the
        // store is reopened; with neither, there is nothing to show and the activity finishes.
        val formId = extras.getFormId() ?: store.state.reader.formId
        if (formId == null) {
            finish()
            return
        }
        // A fresh start, or a restored activity whose store now holds a different form, opens the
        // form anew. A restore for the same form keeps the store's reader state and its history.
        if (savedInstanceState == null || store.state.reader.formId != formId) {
            // A book opens with a history of its own.
            store.dispatch(ReaderActions.SetCurrentPosition(null))
            store.dispatch(ReaderActions.Open(formId, extras.getReaderPosition(), extras.getReadingContext()))
        }

        themableToolbar.inflateMenu(R.menu.reader_toolbar)
        // Pause starts hidden; onMenuItemClicked swaps play and pause after each tap on one of
        // them.
        themableToolbar.menu.findItem(R.id.action_pause_audio).isVisible = false
        themableToolbar.setOnMenuItemClickListener(::onMenuItemClicked)
        val searchPanel = findViewById<ReaderSearchPanel>(R.id.readerSearchPanel)
        searchPanel.attachLifecycle(this)
        // The search handler follows state like the other listeners, so it also gets onStart and
        // detach.
        listeners += ReaderSearchHandler(themableToolbar.menu.findItem(R.id.action_search), searchPanel)

        pagerAdapter = PageAdapter().also {
            it.setListener(this)
            pager.adapter = it
        }
        pager.addOnPageChangeListener(pageChangeListener)
        pageHost = ReaderPageHost(this, this, PageRendererBuilder(), findViewById<FrameLayout>(R.id.readerRendererContainer), supportFragmentManager)
        // Every layout pass hands the pager's current width and height to the page host's config.
        pager.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            pageHost.config = pageHost.config.withSize(view.width, view.height)
        }
        // Paginators arrive over the page host's channel and are applied one at a time, in the
        // order sent.
        launch {
            for (newPaginator in pageHost.paginatorChannel) onPaginatorChanged(newPaginator)
        }

        settingsPanel.listener = settingsListener
        bottomBar.listener = progressListener
        bottomBar.findViewById<View>(R.id.settingsBtn).setOnClickListener {
            store.dispatch(ReaderActions.ToggleSettingsPanel())
        }
        val root = findViewById<MotionLayout>(R.id.readerRoot)
        dictionaryPanel = ReaderDictionaryPanelController(supportFragmentManager, root, findViewById(R.id.readerDictionaryContainer))
        dictionaryPanel.bind(this)
        findViewById<AudioRecorderView>(R.id.readerAudioRecorder).attachToOwner(this, findViewById(R.id.readerAudioHost))

        // FetchBookFunction feeds fetchBook with the props that StateToPropsMapper selects. The
        // second connection rebuilds the event source from ReaderStateSelector's props.
        store.connect(this, StateToPropsMapper, FetchBookFunction(this))
        store.connect(this, ReaderStateSelector) { props, _ -> connectEventSource(props) }
        // repeatOnLifecycle starts the ping flow at each start and cancels it at each stop. The
        // one-minute timer therefore begins again after every return to the screen, and nothing is
        // pinged while the screen is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                flow {
                    while (true) {
                        delay(PING_INTERVAL_MILLIS)
                        emit(Unit)
                    }
                }.collect(CurrentPingCollector(this@ReaderActivity))
            }
        }
        // With no previous state, every comparison in render counts as a change, so settings,
        // theme and page info are all drawn. The context report is skipped, because it needs a
        // previous state.
        render(store.state, null)
    }

    override fun onStart() {
        super.onStart()
        listeners.forEach { it.onStart() }
        chromeController.refreshChromeState()
    }

    override fun onStop() {
        // Speech stops whenever the reader leaves the screen and is not resumed on start.
        ttsController?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        listeners.forEach { it.detach() }
        eventSource?.close()
        // onCreate returns before the panel is created when there is no form id, so the lateinit
        // must be checked first.
        if (::dictionaryPanel.isInitialized) dictionaryPanel.unbind()
        findViewById<AudioRecorderView>(R.id.readerAudioRecorder)?.release()
        paginator?.reset()
        // Only a real finish closes the reader in the store. A destroy for a configuration change
        // keeps the reader state, which the new activity's onCreate reuses for the same form.
        if (isFinishing) store.dispatch(ReaderActions.Close())
        super.onDestroy()
    }

    override fun newState(state: AppState) {
        // The previous state is read before super.newState replaces it, so render and the
        // listeners can compare old with new.
        val previousState = getState()
        super.newState(state)
        render(state, previousState)
        // A copy of the list is iterated, so a listener added during delivery cannot break the
        // loop.
        listeners.toList().forEach { it.onStateChanged(state, previousState) }
    }

    private fun render(state: AppState, previousState: AppState?) {
        val reader = state.reader
        // Each part is redrawn only when its slice of the state changed by equals, except the
        // panel and peek visibility, which are set on every render.
        if (previousState?.reader?.settings != reader.settings) {
            settingsPanel.applySettings(reader.settings)
        }
        // The theme colours both the reader's root view and the window background behind it.
        if (previousState?.reader?.settings?.theme != reader.settings.theme) {
            reader.settings.theme.applyTo(findViewById(R.id.readerRoot))
            window.decorView.setBackgroundColor(getColor(reader.settings.theme.backgroundColor))
        }
        settingsPanel.visibility = if (reader.isSettingsPanelVisible) View.VISIBLE else View.GONE
        val peek = reader.progressPeekValue
        progressPeek.visibility = if (peek != null) View.VISIBLE else View.GONE
        // The segmentation maps the scrubbed progress to a sentence, and the label shows that
        // sentence's pseudo page. When no sentence or page is found, the label shows page 0;
        // available is false only when no sentence is found.
        if (peek != null) {
            val sentenceId = state.segmentations.objects[reader.segmentationId]?.sentenceIdForProgress(peek)
            progressPeek.available = sentenceId != null
            progressPeek.label = getString(R.string.page_x, sentenceId?.let { pageNumberOf(state, it) } ?: 0)
        }
        if (previousState?.reader?.currentPageInfo != reader.currentPageInfo) showPageInfo(state)
        val readingContext = reader.readingContext
        val formId = reader.formId
        // The context report runs only on a real change from a previous state and only while a
        // form is open.
        if (previousState != null && previousState.reader.readingContext != readingContext && formId != null) {
            // A context chosen in the selector was reported there.
            ContextReporter(suppressed = contextChosenInSelector, this, formId, state)(readingContext)
            // Cleared after one use, so only the change the selector itself caused is suppressed.
            contextChosenInSelector = false
        }
    }

    private fun pageNumberOf(state: AppState, sentenceId: Int): Int? =
        state.segmentations.objects[state.reader.segmentationId]?.pseudoPageNumberForSentenceId(sentenceId)

    /** Shows the progress and the page number of the page's first sentence on the progress bar. */
    private fun showPageInfo(state: AppState) {
        // The bar stays as it is until both the first visible sentence and its segmentation are
        // known.
        val sentenceId = state.reader.currentPageInfo?.firstVisibleSentenceId ?: return
        val segmentation = state.segmentations.objects[state.reader.segmentationId] ?: return
        // A sentence with no progress value leaves the bar's value unchanged.
        segmentation.progressForSentenceId(sentenceId)?.let { bottomBar.progressValue = it }
        val pageNumber = segmentation.pseudoPageNumberForSentenceId(sentenceId)
        // The text is empty when page numbers are turned off or the sentence has no pseudo page
        // number.
        bottomBar.progressText = if (state.reader.settings.showPageNumbers && pageNumber != null) {
            getString(R.string.page_x, pageNumber)
        } else ""
    }

    /**
     * Fetches the form and its segmentation when the reader opens a form, then the assets of its
     * spine (the sample's when the reader may only sample it) and goes to the start position.
     */
    internal fun fetchBook(props: FetchBookProps, prevProps: FetchBookProps?) {
        val formId = props.formId ?: return
        // A new form id, including the first call when prevProps is null, resets the start
        // position. It also fetches the form, its segmentation and its bookmarks for the reading
        // context held at that moment.
        if (formId != prevProps?.formId) {
            startPositionSet = false
            store.dispatch(FormsRequests.Fetch(formId))
            store.dispatch(SegmentationsRequests.Fetch(formId))
            store.dispatch(BookmarksRequests.FetchFromForm(formId, store.state.reader.readingContext))
        }
        // Assets wait until both the segmentation and the sample flag are known. They are fetched
        // again whenever either one changes.
        val segmentation = props.segmentation ?: return
        val isSample = props.isSample ?: return
        if (segmentation != prevProps?.segmentation || isSample != prevProps.isSample) {
            store.dispatch(ReaderRequests.FetchAllAssets(segmentation, formId, isSample))
        }
        // The start position is set once per form, on the first call that has a segmentation, so
        // later state changes never move the reader back to it.
        if (!startPositionSet) {
            startPositionSet = true
            val reader = store.state.reader
            // The segmentation's own last ping wins over an archived ping for that segmentation.
            val lastSentenceId = segmentation.lastPing?.sentenceId ?: reader.archivedPings[segmentation.id]?.sentence
            // The order is: an explicit open position, then the last pinged sentence, then the
            // first asset of the spine. With an empty spine and no ping, no position is set.
            val start = reader.openPosition
                ?: lastSentenceId?.let { ReaderPosition.Sentence(it, ReaderPosition.Source.Progress) }
                ?: segmentation.spine.firstOrNull()?.let { ReaderPosition.Asset(it, ReaderPosition.Source.Navigation) }
            start?.let { store.dispatch(ReaderActions.SetCurrentPosition(it)) }
        }
    }

    /** Follows the form's reader events while a form, a session and a context are known. */
    private fun connectEventSource(props: ConnectEventSourceProps) {
        // The old source is closed on every call, even when the new props allow no source, so at
        // most one source is ever open.
        eventSource?.close()
        eventSource = null
        val formId = props.formId ?: return
        val readingContext = props.readingContext ?: return
        val sessionId = props.sessionId ?: return
        val segmentationId = props.segmentationId ?: return
        // An archived course gets no event source; a null archived flag counts as not archived.
        if (props.isCourseArchived == true) return
        eventSource = ReaderEventSource(this, formId, readingContext, sessionId, segmentationId)
    }

    /** A new paginator replaces the old one, and the pager goes to the current position in it. */
    private fun onPaginatorChanged(newPaginator: BookPaginator?) {
        // Speech is stopped and the old paginator reset before the swap. A null paginator leaves
        // the reader with no paginator and no speech controller.
        ttsController?.stop()
        paginator?.reset()
        paginator = newPaginator
        ttsController = null
        newPaginator ?: return
        val state = store.state
        val form = state.forms.objects[newPaginator.formId]
        // Speech uses the form's language tag, or the device's default locale while the form or
        // its language is not loaded.
        ttsController = BookTtsController(
            newPaginator,
            Locale.forLanguageTag(form?.language ?: Locale.getDefault().toLanguageTag()),
            this,
            state.readerEventMetadata,
        )
        // Any change to the paginator's pages makes the pager reload its pages.
        newPaginator.setPageChangeListener(object : BookPaginator.PageChangeListener {
            override fun onPagesChanged() {
                pagerAdapter?.notifyDataSetChanged()
            }
        })
        // Cleared so that no page of the old paginator stays current.
        pagerAdapter?.currentPage = null
        // With no current position nothing is navigated and the counter is left alone, which keeps
        // increments and decrements paired.
        val position = state.reader.navigationStack.currentPosition ?: return
        loadCounter.increment()
        launch { goToPosition(this@ReaderActivity, position, pageNavigator) }
            .invokeOnCompletion(LoadCounterDecrementer(this))
    }

    /**
     * Only a drag that ends at idle counts as a user turn; programmatic moves, which never drag,
     * are handled by their callers.
     */
    private val pageChangeListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrollStateChanged(state: Int) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) swiping = true
            if (state == ViewPager.SCROLL_STATE_IDLE && swiping) {
                swiping = false
                onPageTurned()
            }
        }
    }

    /** A page turned by the user becomes the current position and is pinged. */
    private fun onPageTurned() {
        // Navigation and page info run for every turn, but a ping is posted only when the new page
        // is an asset page.
        SwipeNavigationTask(this).run()
        pageNavigator.publishCurrentPageInfo()
        val page = pagerAdapter?.currentPage as? AssetPage ?: return
        launch { PostPingTask(page, this@ReaderActivity).run() }
    }

    private fun turnPage(forward: Boolean) {
        val current = pagerAdapter?.currentPage ?: return
        // When there is no current page or nothing lies beyond it in that direction, nothing
        // happens, so the edges of the book are no-ops.
        val page = (if (forward) current.next() else current.previous()) ?: return
        pageNavigator.showPage(page)
        // The turn is handled like a swipe, because the pager listener reports only turns made by
        // dragging.
        onPageTurned()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (store.state.reader.settings.enableChangePageWithVolume) {
            when (keyCode) {
                // While the setting is on, both volume keys are consumed and never change the
                // volume, even when no page can be turned.
                KeyEvent.KEYCODE_VOLUME_DOWN -> return true.also { turnPage(forward = true) }
                KeyEvent.KEYCODE_VOLUME_UP -> return true.also { turnPage(forward = false) }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun onMenuItemClicked(item: MenuItem): Boolean {
        val state = store.state
        // With no form open, no item is handled and false is returned.
        val formId = state.reader.formId ?: return false
        when (item.itemId) {
            R.id.action_close -> finish()
            R.id.action_reader_settings -> store.dispatch(ReaderActions.ToggleSettingsPanel())
            R.id.action_table_of_contents ->
                ReaderTocActivity.start(this, formId, state.reader.navigationStack.currentPosition, state.reader.readingContext)
            R.id.action_reading_context -> showReadingContextSelector(formId, state)
            R.id.action_add_bookmark -> addBookmark(formId, state)
            // Deletes every bookmark shown on the current page in one batch; bookmarks without an
            // id are left out.
            R.id.action_remove_bookmark -> store.dispatch(
                OfflineActions.Enqueue(
                    BookmarksRequests.BatchDelete.Params(bookmarks.mapNotNull { it.id }, formId, state.reader.readingContext)
                )
            )
            R.id.action_play_audio -> ttsController?.start(pagerAdapter?.currentPage)
            R.id.action_pause_audio -> ttsController?.stop()
            R.id.action_read_aloud -> showReadAloud(formId, state)
            else -> return false
        }
        // Play hides play and shows pause; pause does the reverse.
        if (item.itemId == R.id.action_play_audio || item.itemId == R.id.action_pause_audio) {
            val speaking = item.itemId == R.id.action_play_audio
            themableToolbar.menu.findItem(R.id.action_play_audio).isVisible = !speaking
            themableToolbar.menu.findItem(R.id.action_pause_audio).isVisible = speaking
        }
        return true
    }

    private fun addBookmark(formId: String, state: AppState) {
        // Only an asset page with a known segmentation can be bookmarked.
        val page = pagerAdapter?.currentPage as? AssetPage ?: return
        val segmentationId = state.reader.segmentationId ?: return
        launch {
            // The quoted sentence comes from the page's startSentences; if none arrives, no
            // bookmark is made.
            val sentence = page.startSentences.await() ?: return@launch
            val quoteRef = QuoteRef(formId, segmentationId, sentence.sentenceId).also { it.text = sentence.text }
            // The reading context comes from the state captured at the tap, not from the state
            // when the sentence arrives.
            store.dispatch(OfflineActions.Enqueue(BookmarksRequests.FetchQuoteAndPost.Params(quoteRef, state.reader.readingContext)))
        }
    }

    /** The read-aloud sheet of the book, recording from the sentence the reader is at. */
    private fun showReadAloud(formId: String, state: AppState) {
        val segmentationId = state.reader.segmentationId ?: return
        // The start sentence is the first visible one, then the current position's sentence, then
        // the local ping. With none of these, the sheet is not shown.
        val sentenceId = state.reader.currentPageInfo?.firstVisibleSentenceId
            ?: state.reader.navigationStack.currentPosition?.sentenceId ?: state.reader.localPing?.sentence ?: return
        // A missing reading context falls back to ReadingContext.DEFAULT.
        val readingContext = state.reader.readingContext ?: ReadingContext.DEFAULT
        ReadAloudBottomSheet.newInstance(formId, segmentationId, readingContext, state.reader.sessionIdentifier, sentenceId)
            .show(supportFragmentManager, null)
    }

    private fun showReadingContextSelector(formId: String, state: AppState) {
        val fragment = ReadingContextSelectorFragment(ReadingContextSelectorFragment.Mode.READER, formId, state.reader.readingContext)
        // Tells the dismiss handler whether a context was picked before the selector closed.
        var selected = false
        fragment.onSelectedListener = { context ->
            context?.let {
                selected = true
                // Marks the coming context change as already handled, for render to skip its
                // report.
                contextChosenInSelector = true
                ContextSelectionHandler(fragment, formId, state)(it)
            }
        }
        fragment.onDismissListener = { context -> ContextReportingHandler(selected, fragment, formId, state)(context) }
        fragment.show(supportFragmentManager, "ReadingContextSelector")
    }

    private val settingsListener = object : ReaderSettingsPanel.Listener {
        override fun onDoneClicked() = store.dispatch(ReaderActions.HideSettingsPanel())
        override fun setTheme(theme: ReaderTheme) = store.dispatch(ReaderActions.SetTheme(theme))
        override fun setLineSpacing(value: Int) = store.dispatch(ReaderActions.SetLineSpacing(value))
        override fun setParagraphSpacing(value: Int) = store.dispatch(ReaderActions.SetLetterSpacing(value))
        override fun setWordSpacing(value: Int) = store.dispatch(ReaderActions.SetWordSpacing(value))
        override fun setTextAlignment(alignment: TextAlignment) = store.dispatch(ReaderActions.SetTextAlignment(alignment))
        override fun setBoldEnabled(enabled: Boolean) = store.dispatch(ReaderActions.SetShowPageNumbers(enabled))
        override fun setSpreadEnabled(enabled: Boolean) = store.dispatch(ReaderActions.SetUseEditorStyle(enabled))
        override fun setHyphenationEnabled(enabled: Boolean) = store.dispatch(ReaderActions.SetChangePageWithVolume(enabled))
        override fun setFontFamily(value: FontFamily) = store.dispatch(ReaderActions.SetFontFamily(value))
        override fun selectFontSize(value: FontSize) = store.dispatch(ReaderActions.SetFontSize(value))
    }

    private val progressListener = object : BottomBar.Listener {
        // Scrubbing only shows the peek overlay; the position changes only on seek.
        override fun onProgressScrub(progress: Double) = store.dispatch(ReaderActions.ShowProgressPeekOverlay(progress))

        override fun onProgressSeek(progress: Double) {
            // The overlay hides on seek even when no sentence is found for the progress, which
            // leaves the position unchanged.
            store.dispatch(ReaderActions.HideProgressPeekOverlay())
            val segmentation = store.state.segmentations.objects[store.state.reader.segmentationId] ?: return
            val sentenceId = segmentation.sentenceIdForProgress(progress) ?: return
            store.dispatch(ReaderActions.SetCurrentPosition(ReaderPosition.Sentence(sentenceId, ReaderPosition.Source.Progress)))
        }
    }

    // region AssetPageFragment.PageCallbacks

    override fun onZoomChanged(assetId: String, pageIndex: Int, scale: Float) {
        // Zooming in hides the chrome; zooming back to 1 does not show it again.
        if (scale > 1f) store.dispatch(ReaderActions.HideChrome())
    }

    /**
     * Returns null while no paginator is set.
     */
    override suspend fun getPageRenderer(assetId: String): PageRenderer? = paginator?.obtainPageRenderer(assetId)

    override fun onPageChanged(assetId: String, pageIndex: Int) {
        // Page changes from pages that are not current, such as neighbours the pager keeps loaded,
        // publish nothing.
        if (isPageRendered(assetId, pageIndex)) pageNavigator.publishCurrentPageInfo()
    }

    override fun isPageRendered(assetId: String, pageIndex: Int): Boolean {
        // A page counts as rendered only when it is the adapter's current asset page with the same
        // asset id and page index.
        val page = pagerAdapter?.currentPage as? AssetPage ?: return false
        return page.assetId == assetId && page.pageIndex == pageIndex
    }

    override fun onQuotesChanged(pageIndex: Int, quotes: List<Quote>) {
        val page = pagerAdapter?.currentPage as? AssetPage ?: return
        // Quotes from a page index other than the current page's are dropped.
        if (page.pageIndex == pageIndex) onQuotesChanged(quotes)
    }

    /**
     * The page's edge callbacks turn pages the same way the volume keys do.
     */
    override fun onEdgeRight() = turnPage(forward = true)

    override fun onEdgeLeft() = turnPage(forward = false)

    // endregion

    /** The bookmarks of the page that became current. */
    override fun onQuotesChanged(quotes: List<Quote>) {
        // The stored bookmarks decide the chrome's bookmark state and which bookmarks the remove
        // action deletes.
        bookmarks = quotes
        chromeController.refreshChromeState()
    }
}
