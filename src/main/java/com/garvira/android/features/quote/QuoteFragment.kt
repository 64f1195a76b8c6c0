/*
 * Shows one quote with its sentence text, a tab strip for annotations, highlights and reactions,
 * an annotation input and a toolbar holding a reading-context icon and menu. onViewCreated
 * connects to the store; each state change is mapped by mapStateToProps into Props, stored in
 * props, then passed with the previous Props to updateViews, which fetches data when ids change
 * and reconfigures the views. The tab renderer provider runs the same mapping to build
 * TabRendererProps, which hold a back-reference to the fragment so that building a tab fragment
 * also toggles the input and the sentence highlight. The reading context lives in the fragment
 * arguments; changing it, by inference or from the selector, rewrites the argument, invalidates
 * the store connection and resets the fragment helper. toolbarIconTarget owns the reading-context
 * menu item and loads its icon.
 */
package com.garvira.android.features.quote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.IconItemAdapter
import com.garvira.android.extensions.createOnClickListener
import com.garvira.android.extensions.copyToClipboard
import com.garvira.android.extensions.getAnnotationId
import com.garvira.android.extensions.getInitialQuoteTab
import com.garvira.android.extensions.getQuoteFrom
import com.garvira.android.extensions.getQuoteId
import com.garvira.android.extensions.getQuoteRef
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.getUserReport
import com.garvira.android.extensions.openAuthorProfile
import com.garvira.android.extensions.openBookProfile
import com.garvira.android.extensions.setAnnotationId
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.toIconBitmap
import com.garvira.android.features.quote.views.InputAccessoryView
import com.garvira.android.features.quote.views.QuoteSentenceView
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reader.ReaderPrivacyPostTargets
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.asPrivacyPostTargets
import com.garvira.android.features.quote.activities.QuoteShareActivity
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Form
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School
import com.garvira.android.models.UserHighlight
import com.garvira.android.models.UserReport
import com.garvira.android.models.feedHighlightBackgroundColorId
import com.garvira.android.ui.ReadingContextSelectorFragment
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import app.core.AppComponent
import app.core.AppConfig
import app.core.AppHolder
import app.image.ImageUrls as ImageUrlBuilder
import analytics.AnalyticsTracker

class QuoteFragment : BaseFragment() {
    /**
     * Entry point read by readMode, defaulting to Feed. Feed gets no session id; Reader and
     * ReaderAnnotate take the reader's session id. Only Feed can show the open-reader item and the
     * add-to-reading-list button, and only ReaderAnnotate sets a reply-to when the input is
     * revealed.
     */
    enum class QuoteMode { Reader, ReaderAnnotate, Feed }
    /**
     * tabTypes uses values(), so tabs appear in this declaration order; the first shown tab is
     * ANNOTATIONS unless the arguments name another.
     */
    enum class QuoteTab : TabRenderer.TabType { ANNOTATIONS, HIGHLIGHTS, REACTIONS }
    /**
     * Snapshot handed to TabRenderer for labels, icons and tab fragments. quoteFragment and
     * appBarLayout are declared in the body and assigned after construction, so they take no part
     * in the data class equals, hashCode or copy.
     */
    private data class TabRendererProps(
        val quoteId: String?,
        val quoteRef: QuoteRef?,
        val formId: String?,
        val readingContext: ReadingContext,
        val sessionId: String?,
        val annotationCount: Int?,
        val highlightCount: Int?,
        val reactions: List<Reaction>?,
        val reactionCount: Int?,
        val hasCurrentUserAnnotated: Boolean?,
        val currentUserHighlight: UserHighlight?,
        private val userReport: UserReport?) : TabRenderer.TabRendererProps, AppComponent {
        /**
         * Every QuoteTab value gets a tab.
         */
        override val tabTypes: List<TabRenderer.TabType> get() = QuoteTab.values().toList()
        /**
         * Labels are counts, and a null count gives an empty label. For reactions the characters
         * of the listed reactions are joined with no separator, then a space and the total:
         * reactions with 2 and 3 users give the two characters followed by " 5". The cast throws
         * ClassCastException for any TabType that is not a QuoteTab.
         */
        override fun getTabText(tabType: TabRenderer.TabType, context: Context): CharSequence = when (tabType as QuoteTab) {
            QuoteTab.ANNOTATIONS -> annotationCount?.toString() ?: ""
            QuoteTab.HIGHLIGHTS -> highlightCount?.toString() ?: ""
            QuoteTab.REACTIONS ->
                SpannableString(reactions?.joinToString(separator = "") { it.character }
                    ?.let { "$it $reactionCount" } ?: "")
        }
        /**
         * The annotations icon shows the selected variant only when hasCurrentUserAnnotated is
         * exactly true; null counts as not annotated.
         */
        override fun getTabIcon(tabType: TabRenderer.TabType, context: Context): Drawable? = when (tabType as QuoteTab) {
            QuoteTab.ANNOTATIONS ->
                AppCompatResources.getDrawable(context, when (hasCurrentUserAnnotated) {
                    true -> R.drawable.ic_quote_nav_annotation_selected
                    else -> R.drawable.ic_quote_nav_annotation_unselected
                })
            // A user highlight turns the quote mark into the highlight colour through an SRC_IN
            // filter; a highlight with a null colour leaves it untinted.
            QuoteTab.HIGHLIGHTS ->
                if (currentUserHighlight != null) {
                    AppCompatResources.getDrawable(context, R.drawable.left_quote)?.apply {
                        currentUserHighlight.color?.let {
                            setColorFilter(
                                ContextCompat.getColor(context, it.feedHighlightBackgroundColorId),
                                PorterDuff.Mode.SRC_IN)
                        }
                    }
                } else {
                    AppCompatResources.getDrawable(context, R.drawable.ic_quote_highlight_black)
                }
            // The emoji icon shows only while there are no reactions; otherwise null is returned
            // and the label's reaction characters stand alone.
            QuoteTab.REACTIONS -> when (reactions.isNullOrEmpty()) {
                true -> AppCompatResources.getDrawable(context, R.drawable.ic_quote_nav_emoji_unselected)
                false -> null
            }
        }
        /**
         * Building a tab fragment also reconfigures the parent's sentence view and annotation
         * input. Each of these side effects is skipped while quoteFragment is null.
         */
        override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): BaseFragment = when (tabType as QuoteTab) {
            QuoteTab.ANNOTATIONS -> {
                // The sentence highlight belongs to the highlights tab, so the plain text is
                // restored here.
                quoteFragment?.clearHighlight()
                QuoteAnnotationsFragment.newInstance(
                    quoteId = quoteId,
                    quoteRef = quoteRef,
                    readingContext = readingContext,
                    sessionId = sessionId,
                    userReport = userReport)
                    .also { annotationsFragment ->
                        annotationsFragment.selectAnnotation(quoteFragment?.readTextValue())
                        quoteFragment?.writeTextArgument(null)
                        // The input is visible and attached to the fragment's lifecycle only while
                        // this tab is built; the other two tabs hide it and detach it from the
                        // store.
                        quoteFragment?.view?.findViewById<InputAccessoryView>(R.id.annotationInputField)?.visibility = View.VISIBLE
                        quoteFragment?.let { fragment ->
                            fragment.view?.findViewById<InputAccessoryView>(R.id.annotationInputField)?.attachToLifecycle(fragment)
                            // After a post, the annotations list scrolls to its first item and the
                            // app bar collapses. The cast expects the child fragment's root view
                            // to be a RecyclerView.
                            fragment.view?.findViewById<InputAccessoryView>(R.id.annotationInputField)?.onPostAnnotation = {
                                (annotationsFragment.view as RecyclerView?)?.let { recyclerView ->
                                    recyclerView.layoutManager?.scrollToPosition(0)
                                    // The app bar reference copied in by buildTabRendererProps;
                                    // nothing happens if it was null then.
                                    appBarLayout?.setExpanded(false)
                                }
                            }
                        }
                    }
            }
            // The highlights tab hides the input, clears any typed text and detaches it from the
            // store, then tints the sentence with the current user's highlight.
            QuoteTab.HIGHLIGHTS -> QuoteHighlightsFragment.newInstance(
                quoteId = quoteId,
                quoteRef = quoteRef,
                formId = formId,
                readingContext = readingContext,
                sessionId = sessionId)
                .also {
                    quoteFragment?.view?.findViewById<InputAccessoryView>(R.id.annotationInputField)?.apply {
                        visibility = View.GONE
                        resetInput()
                        detachFromStore()
                    }
                    // Does nothing when the user has no highlight or the highlight has no colour.
                    quoteFragment?.highlightSentence(currentUserHighlight)
                }
            // The reaction target is built from the quote id when known, otherwise from the quote
            // ref with the highlight posting context. buildTabRendererProps returns EmptyProps
            // when both are null, so one of them is present here.
            QuoteTab.REACTIONS -> {
                quoteFragment?.clearHighlight()
                ReactionsUserListFragment.newInstance(
                    quoteId?.let {
                        ReactionTarget.Quote.ofQuoteId(it, context = readingContext, sessionId = sessionId)
                    } ?: quoteRef?.let {
                        ReactionTarget.Quote.ofPostingContext(it, postingContext = readingContext.asHighlightPostingContext, sessionId = sessionId)
                    })
                    .also {
                        quoteFragment?.view?.findViewById<InputAccessoryView>(R.id.annotationInputField)?.apply {
                            visibility = View.GONE
                            detachFromStore()
                            resetInput()
                        }
                    }
            }
        }

        override fun onTabChanged(tabType: TabRenderer.TabType) {
            super.onTabChanged(tabType)

            // Every tab switch clears the current audio content.
            store.dispatch(AudioActions.ClearAudioContent())
        }

        /**
         * Back-reference set by buildTabRendererProps; it lets tab creation reach the fragment's
         * views and helper methods.
         */
        var quoteFragment: QuoteFragment? = null

        var appBarLayout: AppBarLayout? = null
    }

    /**
     * Built lazily once per fragment. tabLayout throws IllegalStateException when there is no
     * view, so the provider only works between onCreateView and onDestroyView.
     */
    override val transitionCallback: TabRenderer.TabRendererProvider by lazy {
        object : TabRenderer.TabRendererProvider {
            override val tabLayout: TabLayout get() = view?.findViewById(R.id.tab_layout) ?: throw IllegalStateException()

            override val containerId get() = R.id.content

            /**
             * Reuses mapStateToProps, so the tab strip and updateViews see the same quote, counts
             * and reading context for a given state.
             */
            override fun buildTabRendererProps(state: AppState): TabRenderer.TabRendererProps = mapStateToProps(state)
                .let {
                    val quote: Quote? = it.quote
                    // Without a quote id or a quote ref there is nothing to show, and EmptyProps
                    // is returned.
                    if (quote?.id == null && readQuoteRef() == null) return@let TabRenderer.EmptyProps

                    TabRendererProps(
                        quoteId = it.quote?.id,
                        quoteRef = readQuoteRef(),
                        formId = it.quote?.formId,
                        readingContext = it.readingContext,
                        sessionId = it.sessionId,
                        annotationCount = it.annotationCount,
                        highlightCount = it.highlightCount,
                        reactions = it.reactions?.take(3),
                        reactionCount = it.reactions?.sumOf { reaction -> reaction.users.size },
                        hasCurrentUserAnnotated = it.hasCurrentUserAnnotated,
                        currentUserHighlight = it.currentUserHighlight,
                        userReport = readUserReport())
                        .also { tabProps ->
                            tabProps.quoteFragment = this@QuoteFragment
                            // Inside the object expression this name resolves to the provider's
                            // own appBarLayout, which looks the view up each time it is read.
                            tabProps.appBarLayout = appBarLayout
                        }
                }

            /**
             * Falls back to ANNOTATIONS when the arguments carry no initial tab.
             */
            override val defaultTabType: TabRenderer.TabType get() =
                arguments?.getInitialQuoteTab() ?: QuoteTab.ANNOTATIONS

            /**
             * Tab fragments are children of this fragment.
             */
            override val fragmentManager get() = childFragmentManager

            /**
             * Null when the view is gone or has no appbar.
             */
            override val appBarLayout: AppBarLayout? get() {
                return view?.findViewById(R.id.appbar)
            }
        }
    }

    /**
     * A quote ref takes priority and triggers only a fetch by ref. Otherwise the id comes from
     * props or the arguments and both the quote and its highlights are fetched. It is called from
     * updateViews after props has been assigned, so props is the current snapshot; with neither a
     * ref nor an id nothing is dispatched.
     */
    private fun fetchQuote() {
        readQuoteRef()
            ?.also { store.dispatch(QuotesRequests.FetchByRef(it, props?.readingContext, props?.sessionId)) }
            ?: (props?.quote?.id ?: arguments?.getQuoteId())
                ?.also { id ->
                    store.dispatch(QuotesRequests.FetchById(id, props?.readingContext, props?.sessionId))
                    store.dispatch(QuotesRequests.FetchHighlightsForQuote(id, props?.readingContext))
                }
    }

    /**
     * Stores the value in the arguments as the annotation id; null clears it after the annotations
     * tab has taken it.
     */
    private fun writeTextArgument(value: String?) {
        arguments?.setAnnotationId(value)
    }

    /**
     * Every later mapping reads the reading context back from the arguments, so writing here
     * changes which quote namespace the next mapping uses.
     */
    private fun writeReadingContextArgument(value: ReadingContext) {
        arguments?.setReadingContext(value)
    }

    private fun readMode() = arguments?.getQuoteFrom() ?: QuoteMode.Feed

    private fun readQuoteRef() = arguments?.getQuoteRef()

    private fun readTextValue() = arguments?.getAnnotationId()

    /**
     * ReadingContext.DEFAULT when the arguments hold none.
     */
    private fun readReadingContext() = arguments?.getReadingContext() ?: ReadingContext.DEFAULT

    private fun readUserReport() = arguments?.getUserReport()

    /**
     * The fragment's view of the store, rebuilt by mapStateToProps on every state change.
     */
    private data class Props(
        val quote: Quote?,
        val quoteRef: QuoteRef?,
        val readingContext: ReadingContext,
        val sessionId: String?,
        val form: Form?,
        val readerPostTargets: ReaderPrivacyPostTargets?,
        val annotationCount: Int?,
        val highlightCount: Int?,
        val formReadingContexts: List<ReadingContext>?,
        val course: Course?,
        val school: School?,
        val reactions: List<Reaction>?,
        val hasCurrentUserAnnotated: Boolean?,
        val currentUserHighlight: UserHighlight?)

    /**
     * Latest snapshot. It is null before the first store callback and right after a
     * reading-context selection, and menu actions and openReader return early while it is null.
     */
    private var props: Props? = null
    /**
     * Connection made in onViewCreated; invalidated whenever the reading-context argument is
     * rewritten.
     */
    private var storeSubscription: StoreConnection? = null
    /**
     * All quote data is read from the namespace of the argument's reading context. The quote is
     * looked up by ref first; the id lookup runs when there is no ref or the ref has no entry in
     * the map.
     */
    private fun mapStateToProps(state: AppState): Props {
        val readingContext = readReadingContext()
        val readingContextQuotes = state.quotes.ns(readingContext)
        val quoteRef = readQuoteRef()
        val quote = quoteRef
            ?.let {
                readingContextQuotes.quotesByRef[it]
            }
            ?: (arguments?.getQuoteId()
                ?.let { readingContextQuotes.quotesById[it] })
        // Empty when there is no quote or no annotations are recorded for it, which makes
        // hasCurrentUserAnnotated false.
        val quoteAnnotationIds = quote?.id
            ?.let { readingContextQuotes.annotationsForQuote[it] }
            ?: emptyList()
        // True when any annotation in the global map whose key belongs to this quote was written
        // by the current user.
        val hasCurrentUserAnnotated = state.annotations.annotations
            .any {
                it.key in quoteAnnotationIds && it.value.user.id == state.currentUser?.id
            }
        val quoteRef1 = readQuoteRef()
        // Reader modes share the reader's session id; Feed never has one.
        val readerSessionId: String? = when (readMode()) {
            QuoteMode.Feed -> null
            QuoteMode.Reader -> state.reader.sessionIdentifier
            QuoteMode.ReaderAnnotate -> state.reader.sessionIdentifier
        }
        val quotesForms = quote?.formId?.let { state.forms.objects[it] }
        return Props(
            quote = quote,
            quoteRef = quoteRef1,
            readingContext = readingContext,
            sessionId = readerSessionId,
            form = quotesForms,
            readerPostTargets = state.reader.readingContext?.asPrivacyPostTargets(),
            annotationCount = quote?.id
                ?.let { readingContextQuotes.annotationCountsById[it] },
            highlightCount = quote?.id
                ?.let { readingContextQuotes.highlightCountsById[it] },
            formReadingContexts = quote?.formId
                ?.let { state.forms.readingContexts[it] },
            course = readingContext.courseId?.let { state.courses.courses[it] },
            school = readingContext.schoolId?.let { state.schools.schools[it] },
            reactions = quote?.id?.let { state.reactions.objects[it] },
            hasCurrentUserAnnotated = hasCurrentUserAnnotated,
            currentUserHighlight = quote?.id?.let { id ->
                readingContextQuotes.highlightsForQuote[id]
                    ?.firstOrNull { it.userId == state.currentUser?.id }
            })
    }

    /**
     * Requires the view. It hands the reading-context menu item to toolbarIconTarget, which hides
     * it until an icon is set.
     */
    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            setToolbarBackNavigation(this@QuoteFragment)
            toolbarIconTarget.setMenuItem(menu?.findItem(R.id.menu_item_reading_context))
            setOnMenuItemClickListener { onMenuItemSelected(it) }
            title = getString(R.string.common_word_quote)
        }
    }

    /**
     * Returns true for handled items so the toolbar stops dispatching.
     */
    private fun onMenuItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.menu_item_overflow -> { showOptionsMenu(); true }
        R.id.menu_item_reading_context -> { showReadingContextSelector(); true }
        R.id.menu_item_open_reader -> { openReader(); true }
        else -> false
    }

    /**
     * Returns silently unless props, a form id and a sentence id are all present, then opens the
     * reader at that sentence with the Quote source.
     */
    private fun openReader() {
        val props = props ?: return
        val formId = props.quote?.formId ?: return
        val sentence = ReaderPosition.Sentence(props.quote?.sentenceId ?: return, ReaderPosition.Source.Quote)
        ReaderActivity.IntentLauncher.open(requireContext(), formId, sentence)
    }

    // Updates and/or fetches child views and related data
    private fun updateViews(props: Props, prev: Props?) {
        // On the first update prev is null, so the quote is always fetched once, along with any
        // course or school in the context.
        if (props.readingContext != prev?.readingContext) fetchQuote()

        props.readingContext.courseId?.let {
            if (it != prev?.readingContext?.courseId) store.dispatch(CoursesRequests.Fetch(it))
        }

        props.readingContext.schoolId?.let {
            if (it != prev?.readingContext?.schoolId) store.dispatch(SchoolRequests.Fetch(it))
        }

        // Without a quote id or a ref the sentence is cleared and the button and input are hidden.
        if (props.quote?.id == null && props.quoteRef == null) {
            requireView().findViewById<QuoteSentenceView>(R.id.quote_sentence).text = null
            requireView().findViewById<View>(R.id.add_to_reading_list_button).visibility = View.GONE
            requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.GONE

            return
        }

        val quoteMode = readMode()
        val highlightPostingContext = props.readingContext.asHighlightPostingContext
        // A context that is not EducationSolo and has no course or school is replaced by one
        // inferred from the form's reading contexts, and a course always wins over a school. For
        // example, contexts [School s1, Course c1] choose Course c1. After the argument is
        // rewritten the next mapping has a course or school id, so this branch does not run again;
        // the return skips the rest of this update.
        if (highlightPostingContext != PostingContext.EducationSolo && props.readingContext.courseId == null && props.readingContext.schoolId == null) {
            val firstNonNullCourseId = props.formReadingContexts.orEmpty().mapNotNull { it.courseId }.firstOrNull()
            val firstNonNullSchoolId = props.formReadingContexts.orEmpty().mapNotNull { it.schoolId }.firstOrNull()
            if (firstNonNullCourseId != null) {
                val courseReadingContext = ReadingContext.Course(firstNonNullCourseId)
                writeReadingContextArgument(courseReadingContext)
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).apply {
                    postingContext = PostingContext.Course(firstNonNullCourseId, PrivacyValue.COURSE)
                }
                storeSubscription?.invalidate()
                fragmentHelper?.reset()
                return
            } else if (firstNonNullSchoolId != null) {
                val schoolReadingContext = ReadingContext.School(firstNonNullSchoolId)
                writeReadingContextArgument(schoolReadingContext)
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).apply {
                    postingContext = PostingContext.School(firstNonNullSchoolId, PrivacyValue.SCHOOL)
                }
                storeSubscription?.invalidate()
                fragmentHelper?.reset()
                return
            }
        }

        // Fetches the form's reading contexts when the form id changes, except in Reader mode.
        // These feed formReadingContexts and the inference above.
        if (quoteMode != QuoteMode.Reader) {
            props.quote?.formId?.let {
                if (it != prev?.quote?.formId) store.dispatch(FormsRequests.FetchReadingContexts(it))
            }
        }

        requireView().findViewById<QuoteSentenceView>(R.id.quote_sentence).apply {
            text = props.quote?.text ?: props.quoteRef?.text
            // While the highlights tab is selected, the user's highlight is applied again after
            // the text is set.
            if (fragmentHelper?.selectedTabType == QuoteTab.HIGHLIGHTS) highlightSentence(props.currentUserHighlight)
        }

        // Open in reader
        val form = props.form
        requireView().findViewById<Toolbar>(R.id.toolbar)
            .apply {
                // The open-reader item shows only for a Feed entry whose form has access or is a
                // sample, and the title is then emptied; otherwise the default title comes back.
                if (form != null && quoteMode == QuoteMode.Feed && (form.access || form.sample)) {
                    menu?.findItem(R.id.menu_item_open_reader)?.isVisible = true
                    title = ""
                } else {
                    menu?.findItem(R.id.menu_item_open_reader)?.isVisible = false
                    title = getString(R.string.common_word_quote)
                }
            }

        // Only allow adding quoted forms if entry point is quoted from feed
        if (props.quote?.formId != prev?.quote?.formId) {
            requireView().findViewById<View>(R.id.add_to_reading_list_button).apply {
                visibility = if (quoteMode == QuoteMode.Feed && props.quote?.formId != null) View.VISIBLE else View.GONE
            }
        }

        // Do not display input accessory if not in quote annotations tab
        requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).apply {
            // The input gets fresh ids and settings on every update.
            quoteId = props.quote?.id
            formId = props.quote?.formId
            sessionId = props.sessionId
            // Audio stays enabled unless the course's school explicitly deactivates it; a missing
            // course or school leaves it enabled.
            setAudioEnabled(props.course?.school?.audioDeactivated != true)
            quoteRef = readQuoteRef()
            // A posting context is chosen only when none is set, so one written by the inference
            // or by the selector is kept. Reader modes use the reader's targets; other modes use
            // the course, then the school, then a global context with the product's privacy value.
            if (postingContext == null) {
                postingContext = when (quoteMode) {
                    QuoteMode.Reader, QuoteMode.ReaderAnnotate -> props.readerPostTargets?.asAnnotationPostingContext
                    else -> {
                        val courseId = props.readingContext.courseId
                        val schoolId = props.readingContext.schoolId
                        when {
                            courseId != null -> PostingContext.Course(courseId)
                            schoolId != null -> PostingContext.School(schoolId)
                            else -> PostingContext.Global(privacyValue = AppConfig.educationProduct.privacyValue)
                        }
                    }
                }
            }
            // Archived only when the course is archived; no course means not archived.
            setArchived(props.course?.archived == true)
            // The input is revealed once the annotations tab is current. In ReaderAnnotate the
            // reply-to is set at that moment.
            if (visibility != View.VISIBLE && fragmentHelper?.currentFragment is QuoteAnnotationsFragment) {
                visibility = View.VISIBLE
                if (quoteMode == QuoteMode.ReaderAnnotate) setAnnotationReplyTo()
            }
        }

        // Set reading context menu item
        when {
            // Picks the toolbar icon: EducationSolo, then course, then school, then a public
            // product. The first three also show the input on the annotations tab. The public case
            // removes the icon and hides the input, and when no case matches the icon is left as
            // it was.
            props.readingContext.asHighlightPostingContext == PostingContext.EducationSolo -> {
                toolbarIconTarget.updateIcon(ReadingContextMenuItemData(
                    title = getString(R.string.only_me),
                    iconResId = R.drawable.ic_default_organization))
                if (fragmentHelper?.currentFragment is QuoteAnnotationsFragment) {
                    requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.VISIBLE
                }
            }
            props.course != null -> {
                toolbarIconTarget.updateIcon(ReadingContextMenuItemData(
                    title = props.course.name,
                    iconUrl = props.course.imageUrlOrDefault))
                if (fragmentHelper?.currentFragment is QuoteAnnotationsFragment) {
                    requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.VISIBLE
                }
            }
            props.school != null -> {
                toolbarIconTarget.updateIcon(ReadingContextMenuItemData(
                    title = props.school.name,
                    iconUrl = props.school.imageUrlOrDefault))
                if (fragmentHelper?.currentFragment is QuoteAnnotationsFragment) {
                    requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.VISIBLE
                }
            }
            AppConfig.educationProduct.isPublic -> {
                toolbarIconTarget.reset()
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.GONE
            }
        }

        // One ReaderEventSource per form id: it is closed and rebuilt when the form id changes and
        // only closed when the form id becomes null.
        if (props.quote?.formId != prev?.quote?.formId) {
            propsSubscription?.close()
            propsSubscription = null

            props.quote?.formId?.also {
                propsSubscription = ReaderEventSource(this, it, readReadingContext(), props.sessionId)
            }
        }
    }

    /**
     * Either a drawable resource, where 0 means none, or an image URL; updateIcon checks the URL
     * first.
     */
    private data class ReadingContextMenuItemData(
        val title: CharSequence,
        @DrawableRes val iconResId: Int = 0,
        val iconUrl: String? = null)

    /**
     * Image-loader target that owns the reading-context menu item. Its loads are cancelled
     * whenever a resource icon or no icon replaces them.
     */
    private val toolbarIconTarget = object : Target {
        /**
         * Last applied data, used to skip reloading the same URL or resetting the same resource.
         */
        private var iconData: ReadingContextMenuItemData? = null
        private var menuItem: MenuItem? = null
        /**
         * Drops the tint so the loaded image keeps its own colours; nothing happens once the menu
         * item is gone.
         */
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            val loadedBitmap = bitmap ?: return
            val item = menuItem ?: return

            MenuItemCompat.setIconTintList(item, null)
            item.icon = BitmapDrawable(resources, loadedBitmap.toIconBitmap(0f, 0))
        }

        /**
         * Failures are only logged, and the placeholder icon stays.
         */
        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            eventReporter.logError("Failed to load image for course/school in reader toolbar!")
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            placeHolderDrawable?.let { menuItem?.icon = it }
        }

        /**
         * Requested image width in pixels for the URL.
         */
        fun iconSize() = resources.getDimensionPixelSize(R.dimen.size_icon_reading_context)

        /**
         * Cancels any load, forgets the data and hides the item.
         */
        fun reset() {
            AppHolder.imageLoader.cancelRequest(this)
            iconData = null
            menuItem?.isVisible = false
        }

        /**
         * A new item starts hidden, then receives the last data. iconData is cleared before the
         * call so updateIcon does not skip it as unchanged. Passing null keeps the data but leaves
         * no item to draw on.
         */
        fun setMenuItem(value: MenuItem?) {
            if (menuItem != value) {
                menuItem = value?.apply { isVisible = false }
                updateIcon(iconData.also { iconData = null })
            }
        }

        /**
         * A URL is loaded only when it differs from the previous one, so repeating the same URL
         * leaves the icon alone. A resource cancels pending loads and is set in black tint when it
         * is new. No data, or data with neither a URL nor a resource, cancels loads and removes
         * the icon. The item is then visible only when data is non-null, with the title as tooltip
         * on API 26 and later.
         */
        fun updateIcon(data: ReadingContextMenuItemData?) {
            val previousState = iconData
            when {
                data?.iconUrl != null -> if (data.iconUrl != previousState?.iconUrl) {
                    AppHolder.imageLoader.load(ImageUrlBuilder.withWidth(data.iconUrl, width = iconSize()))
                        .placeholder(R.drawable.bg_reading_context_placeholder)
                        .into(this)
                }
                data != null && data.iconResId != 0 -> {
                    AppHolder.imageLoader.cancelRequest(this)
                    if (previousState == null || data.iconResId != previousState.iconResId) {
                        menuItem?.apply {
                            MenuItemCompat.setIconTintList(this, ContextCompat.getColorStateList(requireContext(), R.color.ds_black))
                            setIcon(data.iconResId)
                        }
                    }
                }
                else -> {
                    AppHolder.imageLoader.cancelRequest(this)
                    menuItem?.icon = null
                }
            }
            menuItem?.let { item ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) item.tooltipText = data?.title ?: ""
                item.isVisible = data != null
            }
            iconData = data
        }
    }

    /**
     * Needs the quote's form id. The current choice comes from the input's posting context.
     */
    private fun showReadingContextSelector() {
        val quotesReadingContextFormId = props?.quote?.formId ?: return
        val currentContextSelectedContext = view?.findViewById<InputAccessoryView>(R.id.annotationInputField)
            ?.postingContext
            ?.asReadingContext
        val readingContextSelectorFragment = ReadingContextSelectorFragment(
            mode = ReadingContextSelectorFragment.Mode.QUOTE,
            formId = quotesReadingContextFormId,
            selectedReadingContext = currentContextSelectedContext)
        // Only a non-null choice that differs from the context in the arguments has any effect.
        // The argument is written first, so the new ReaderEventSource reads the new context, and
        // props is cleared only after the event source has read the session id from it.
        readingContextSelectorFragment.onSelectedListener = { selectedContext ->
            val currentContext = readReadingContext()
            if (selectedContext != null && currentContext != selectedContext) {
                writeReadingContextArgument(selectedContext)

                propsSubscription?.close()
                propsSubscription = null

                props?.quote?.formId?.also { formId ->
                    propsSubscription = ReaderEventSource(this, formId, readReadingContext(), props?.sessionId)
                }

                props = null

                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).apply {
                    // Set explicitly so the null check in updateViews keeps this choice.
                    postingContext = selectedContext.asPrivacyPostTargets().asAnnotationPostingContext
                }

                storeSubscription?.invalidate()
                fragmentHelper?.reset()
            }
        }
        readingContextSelectorFragment.show(parentFragmentManager, null)
    }

    /**
     * Every action reads props when clicked, not when the menu is built, so it sees the latest
     * snapshot or does nothing.
     */
    private fun showOptionsMenu() {
        val optionsMenuItems = listOf(
            IconItemAdapter.Item(
                title = getString(R.string.display_book_profile),
                icon = R.drawable.ic_form_options_book_outline).apply {
                action = {
                    props?.quote?.formId?.also { context?.openBookProfile(it) }
                }
            },
            IconItemAdapter.Item(
                title = getString(R.string.display_the_author_profile),
                icon = R.drawable.ic_form_options_author_outline).apply {
                action = action@{
                    val author = props?.quote?.authors?.firstOrNull() ?: return@action
                    author.id?.also { context?.openAuthorProfile(it) }
                }
            },
            IconItemAdapter.Item(
                title = getString(R.string.add_a_background_image),
                icon = R.drawable.ic_form_options_image_outline).apply {
                action = {
                    QuoteShareActivity.start(requireContext(), props?.quote?.id, readingContext = props?.readingContext)
                }
            },
            IconItemAdapter.Item(
                title = getString(R.string.copy_the_text),
                icon = R.drawable.ic_form_options_copy_outline).apply {
                // Copying needs a quote, its form and its text; when any is missing nothing is
                // copied and no toast appears.
                action = action@{
                    val quote = props?.quote ?: return@action
                    val form = props?.form ?: return@action
                    val quoteText = quote.text ?: return@action
                    val authors = quote.authors
                    var authorNames = ""
                    authors?.forEachIndexed { index, author ->
                        authorNames += author.name
                        if (index != authors.size - 1) authorNames += ", "
                    }
                    // Without authors the text uses the title-only format; otherwise names are
                    // joined, as "A, B" for two authors.
                    val shareString = if (authors.isNullOrEmpty()) {
                        getString(R.string.quote_share_text_with_title, quoteText, form.title, quote.slug)
                    } else {
                        getString(R.string.quote_share_text, quoteText, form.title, authors.joinToString(", ") { it.name }, quote.slug)
                    }
                    requireContext().copyToClipboard(shareString)
                    store.dispatch(FeedbackAction.ShowToast(getString(R.string.feedback_copy_quote_success)))
                }
            },
            IconItemAdapter.Item(
                title = getString(R.string.share),
                icon = R.drawable.ic_text_action_share).apply {
                action = {
                    QuoteShareActivity.start(requireContext(), props?.quote?.id, readingContext = props?.readingContext)
                }
            })
        // The click listener is built from the same list as the adapter, so positions match.
        AlertDialog.Builder(requireContext())
            .setAdapter(
                IconItemAdapter(requireContext(), optionsMenuItems),
                optionsMenuItems.createOnClickListener())
            .show()
    }

    /**
     * Called from the tab props as well as from updateViews. It returns without changes when there
     * is no highlight or the highlight has no colour, and otherwise needs the view.
     */
    fun highlightSentence(userHighlight: UserHighlight?) {
        val userColor = if (userHighlight != null) userHighlight.color ?: return else return
        requireView().findViewById<QuoteSentenceView>(R.id.quote_sentence).highlightText(userColor)
    }

    /**
     * Does nothing when the view is gone.
     */
    fun updateInputAccessory(name: String?, considerMentioning: String?) {
        view?.findViewById<InputAccessoryView>(R.id.annotationInputField)?.apply {
            setAnnotationReplyTo(name, considerMentioning)
        }
    }

    /**
     * Needs the view; requireView throws IllegalStateException when there is none.
     */
    fun clearHighlight() {
        requireView().findViewById<QuoteSentenceView>(R.id.quote_sentence).restoreText()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_quote, container, false)

    /**
     * Tied to the fragment's lifetime rather than the view's: updateViews and the selector replace
     * it, and onDestroy closes it.
     */
    private var propsSubscription: ReaderEventSource? = null

    override fun onDestroy() {
        propsSubscription?.close()
        propsSubscription = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Detaches the input and empties the icon target before the view goes, so the target keeps
        // no menu item or pending load from a dead view.
        requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).detachFromStore()
        toolbarIconTarget.setMenuItem(null)
        toolbarIconTarget.updateIcon(null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both fields are cleared before connecting, so a recreated view starts with no snapshot.
        // The callback assigns props before updateViews, so fetchQuote and the menu actions see
        // the new snapshot.
        storeSubscription = null
        props = null
        setupToolbar()
        storeSubscription = connect(store, this, this::mapStateToProps) { newProps, oldProps ->
            props = newProps
            updateViews(newProps, oldProps)
        }
    }
}
