/*
 * Shows the detail screen for one book form, drawing everything from the shared store.
 * mapStateToProps turns the AppState into a ViewState for the form id held in the arguments, and
 * render uses a Loaded state to fill the toolbars and header; an Empty state leaves the screen as
 * it is. Offset changes of the app bar drive header scaling, the swap between the two toolbars and
 * the visibility of the open button. The tabs under the header come from a TabRendererProvider
 * that rebuilds the same ViewState. Lifecycle callbacks dispatch fetches for the form, book and
 * user, and user actions either dispatch requests or open other screens.
 */
package com.garvira.android.features.book

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.transition.TransitionInflater
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.R
import com.garvira.android.components.AddBookAffordance
import com.garvira.android.components.BookPricingWidget
import com.garvira.android.components.BookStats
import com.garvira.android.components.FormField
import com.garvira.android.components.ReactionStrip
import com.garvira.android.components.ReadBookAffordance
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.CoverImages
import com.garvira.android.extensions.createShimmerListener
import com.garvira.android.extensions.finishLoading
import com.garvira.android.extensions.getDescendantRect
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getInitialBookTab
import com.garvira.android.extensions.getSharedImageUrl
import com.garvira.android.extensions.openBookReview
import com.garvira.android.extensions.openForm
import com.garvira.android.extensions.openRedeemMediumEmployee
import com.garvira.android.extensions.openRedeemPublisherCredits
import com.garvira.android.extensions.openRedeemSimonSchuster
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setInitialBookTab
import com.garvira.android.extensions.setSharedImageUrl
import com.garvira.android.extensions.setTextOrGone
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.article.UploadArticleActivity
import com.garvira.android.features.bookpurchase.BookPurchaseActivity
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.FeedType
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.models.Review
import com.garvira.android.models.UploadedKind
import com.garvira.android.models.User
import com.garvira.android.ui.BlockTextView
import com.garvira.android.ui.TextInputDialog
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.StoreFragment
import com.garvira.android.ui.base.TabRenderer
import com.garvira.android.ui.base.views.DownloadedBadge
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import app.core.AppComponent
import app.core.AppHolder
import app.core.RichTextHelper
import analytics.formMetadata
import app.feed.FeedFragment
import app.markup.getMarkupText as getRichString
import java.text.DateFormat
import kotlin.math.roundToInt

/**
 * Needs arguments that hold a form id, as built by createArguments. readFormId throws
 * IllegalStateException without one, and mapStateToProps, onViewCreated and onResume all call it.
 */
class BookFragment : StoreFragment<BookFragment.ViewState>(R.layout.fragment_book) {

    /**
     * Built lazily on first use. tabLayout is looked up through requireView on every read, so it
     * may only be read while the fragment has a view; appBarLayout returns null instead.
     */
    private val tabHost: TabRenderer.TabRendererProvider by lazy {
        object : TabRenderer.TabRendererProvider {
            override val fragmentManager get() = childFragmentManager

            override val tabLayout: TabLayout get() = requireView().findViewById(R.id.tabs)

            override val containerId: Int = R.id.container

            /**
             * Runs the same factory as mapStateToProps, so tabs get real props only once both the
             * form and its book are in the store; until then EmptyProps is returned.
             */
            override fun buildTabRendererProps(state: AppState): TabRenderer.TabRendererProps {
                val bookViewState = ViewState.ViewStateFactory.create(state, readFormId())
                return if (bookViewState is ViewState.Loaded) {
                    TabRendererProps(bookViewState.form, bookViewState.book.id)
                } else {
                    TabRenderer.EmptyProps
                }
            }

            /**
             * Falls back to ABOUT when the arguments hold no initial tab.
             */
            override val defaultTabType: TabRenderer.TabType
                get() = arguments?.getInitialBookTab() ?: Tab.ABOUT

            override val appBarLayout: AppBarLayout? get() = view?.findViewById(R.id.appbar)
        }
    }

    /**
     * Holds the share action. It stays null until the first Loaded render, so tapping share before
     * then does nothing. Each Loaded render replaces it, so sharing always uses the latest form.
     */
    private var tabRendererCallback: (() -> Unit)? = null

    /**
     * Fires on every offset change of the app bar. Each of the three helpers looks its views up
     * again and returns early if the view is gone.
     */
    private val appBarListener = AppBarLayout.OnOffsetChangedListener { _: AppBarLayout?, _: Int ->
        updateToolbarVisibility()
        scaleHeader()
        updateBuyButtonVisibility()
    }

    override val transitionCallback: TabRenderer.TabRendererProvider
        get() = tabHost

    override fun mapStateToProps(state: AppState) =
        ViewState.ViewStateFactory.create(state, readFormId())

    /**
     * Compares the latest ping with the previous render's. For example, a last ping going from "a"
     * to "b" triggers a segmentations fetch, while an unchanged "a" does not. When prev is not
     * Loaded its ping reads as null, so any non-null ping triggers a fetch.
     */
    override fun render(props: ViewState, prev: ViewState?) {
        if (props is ViewState.Loaded) {
            val form = props.form
            // refetch segmentations when the latest ping changes
            form.libraryItem?.pings?.last?.let { lastPingId ->
                if (lastPingId != (prev as? ViewState.Loaded)?.form?.libraryItem?.pings?.last) {
                    store.dispatch(SegmentationsRequests.Fetch(formId = readFormId()))
                }
            }
        }
        // bindToolbar and renderProps both return at once for Empty, so the screen keeps its
        // placeholders until the form and book are loaded.
        bindToolbar(props)
        renderProps(props, prev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same 250 ms move transition is used for entering and returning. It animates the
        // header container, whose transitionName is set to the form id in onViewCreated.
        val transition = TransitionInflater.from(requireContext())
            .inflateTransition(android.R.transition.move)
        transition.duration = 250
        sharedElementEnterTransition = transition
        sharedElementReturnTransition = transition
    }

    override fun onDestroyView() {
        // The strip and stats are unbound before super so their views are still reachable. Both
        // are bound again on every Loaded render.
        view?.findViewById<ReactionStrip>(R.id.reaction_strip)?.unbind()
        view?.findViewById<BookStats>(R.id.book_stats)?.unbind()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not just the first, so coming back from the reader or review
        // screens refreshes the form and its book.
        store.dispatch(FormsRequests.Fetch(readFormId(), fetchBook = true))
    }

    override fun onStart() {
        super.onStart()
        // The current user is fetched only when the auth state has an id; while logged out nothing
        // is dispatched.
        store.state.auth.id?.let { userId ->
            store.dispatch(UserRequests.Fetch(userId))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The form id is the shared-element name, so it must match the name the opening screen
        // gives its cover view.
        view.findViewById<ConstraintLayout>(R.id.header_container).transitionName =
            readFormId()

        // load the cover image passed in the arguments, if any
        val coverImageUrl = readSharedImageUrl()
        // An image URL passed in the arguments lets the cover show before the form loads.
        // renderProps later reloads the cover from the form's own URL on the first Loaded render.
        if (coverImageUrl != null) {
            CoverImages
                .forUrl(AppHolder.imageLoader, coverImageUrl)
                .into(
                    requireView().findViewById<ImageView>(R.id.cover_imageview),
                    requireView().findViewById<ShimmerFrameLayout>(R.id.coverShimmer).createShimmerListener()
                )
        }

        // Starts at full elevation; scaleHeader later multiplies this base value by the header's
        // scale ratio.
        ViewCompat.setElevation(view.findViewById(R.id.header_container), elevation())

        // Both toolbars get the same back navigation and menu handler, so share and more work from
        // whichever one is showing.
        listOf(
            view.findViewById<Toolbar>(R.id.toolbar),
            view.findViewById<Toolbar>(R.id.toolbar_collapsed)
        ).forEach {
            it.setToolbarBackNavigation(this)
            it.setOnMenuItemClickListener { item -> onMenuItemSelected(item) }
        }

        requireView().findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(appBarListener)

        // If the font cannot be loaded, getFont gives null and the description keeps its default
        // typeface.
        ResourcesCompat.getFont(view.context, R.font.columbia_medium)?.let {
            view.findViewById<TextView>(R.id.description_textview).typeface = it
        }
    }

    private fun elevation(): Float = resources.getDimension(R.dimen.elevation)

    /**
     * Throws when the fragment has no arguments or the arguments hold no form id.
     */
    private fun readFormId(): String =
        arguments?.getFormId() ?: throw IllegalStateException()

    private fun readSharedImageUrl(): String? =
        arguments?.getSharedImageUrl()

    private fun bindToolbar(props: ViewState) {
        if (props !is ViewState.Loaded) return

        // Prefers the short title. Example: shortTitle null and title "X" gives "X".
        requireView().findViewById<Toolbar>(R.id.toolbar).title =
            props.form.shortTitle ?: props.form.title
        // Joins author names with ", ", for example "A, B". Null authors give an empty subtitle.
        requireView().findViewById<Toolbar>(R.id.toolbar).subtitle =
            props.form.authors.orEmpty().joinToString(", ") { it.name }

        // The collapsed open button opens the reader for this form; updateBuyButtonVisibility
        // decides when it is visible.
        requireView().findViewById<View>(R.id.open_button).setOnClickListener {
            ReaderActivity.IntentLauncher.open(
                context = requireContext(),
                formId = readFormId()
            )
        }

        // The lambda captures the props of this render. The share text uses the first author's
        // name when there is one, otherwise the missing-author string; both versions include the
        // title and the book slug.
        tabRendererCallback = {
            val sendIntent: Intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                val firstAuthor = props.form.authors?.firstOrNull()?.name
                putExtra(
                    Intent.EXTRA_TEXT,
                    firstAuthor?.let {
                        getString(R.string.text_sharing_book, props.form.title, firstAuthor, props.book.slug)
                    } ?: getString(R.string.text_sharing_book_missing_author, props.form.title, props.book.slug)
                )
            }

            val chooserIntent = Intent.createChooser(sendIntent, getString(R.string.text_sharing_prompt)).apply {
                // Keep the article upload screen of every app variant out of the share targets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // EXTRA_EXCLUDE_COMPONENTS is only honoured from API 24, so older devices show
                    // every share target. The same activity is excluded under six package names.
                    putExtra(
                        Intent.EXTRA_EXCLUDE_COMPONENTS,
                        arrayOf<Parcelable>(
                            ComponentName("com.garvira.android", UploadArticleActivity::class.java.name),
                            ComponentName("com.garvira.android.debug", UploadArticleActivity::class.java.name),
                            ComponentName("com.garvira.android.staging", UploadArticleActivity::class.java.name),
                            ComponentName("education.garvira.android", UploadArticleActivity::class.java.name),
                            ComponentName("education.garvira.android.staging", UploadArticleActivity::class.java.name),
                            ComponentName("education.garvira.android.debug", UploadArticleActivity::class.java.name)
                        )
                    )
                }
            }

            startActivity(chooserIntent)
        }

        // Share is enabled only after tabRendererCallback has been set above.
        requireView().findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_share)?.isEnabled =
            true
        requireView().findViewById<Toolbar>(R.id.toolbar_collapsed)?.menu?.findItem(R.id.action_share)?.isEnabled =
            true
    }

    /**
     * Returning true marks the item as handled; any other item falls through as unhandled.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_share -> {
            tabRendererCallback?.invoke()
            true
        }
        R.id.action_more -> {
            showMenuSheet()
            true
        }
        else -> false
    }

    /**
     * Runs on every render and re-applies most views each time. The cover and description are
     * compared with prev so they are not rebuilt when unchanged.
     */
    private fun renderProps(props: ViewState, prev: ViewState?) {
        if (props !is ViewState.Loaded) return
        val form = props.form
        val prevForm = (prev as? ViewState.Loaded)?.form
        val bestPrice = form.bestPrice

        // Once loaded, the shimmer placeholders are hidden and the real title, author and offline
        // rows are shown.
        requireView().findViewById<ShimmerFrameLayout>(R.id.titleShimmer).finishLoading()
        requireView().findViewById<BlockTextView>(R.id.title_shimmer_view).visibility = View.GONE
        requireView().findViewById<BlockTextView>(R.id.publication_shimmer_view).visibility =
            View.GONE

        requireView().findViewById<TextView>(R.id.title_textview).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.author_textview).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.offline_linearlayout).visibility =
            View.VISIBLE

        // Uploaded articles show their title, publisher and a cropped cover
        if (form.uploaded?.kind == UploadedKind.ARTICLE) {
            requireView().findViewById<TextView>(R.id.article_title_textview)?.run {
                setTextOrGone(form.title)
            }

            requireView().findViewById<TextView>(R.id.publication_textview)?.run {
                setTextOrGone(form.publisher)
            }
            requireView().findViewById<View>(R.id.publication_layout)?.visibility = View.VISIBLE

            // The cover height is set to the grid_unit_3x dimension, truncated to whole pixels,
            // and the image is center-cropped.
            view?.resources?.run { getDimension(R.dimen.grid_unit_3x) }?.let {
                requireView().findViewById<ImageView>(R.id.cover_imageview).layoutParams.height =
                    it.toInt()
            }
            requireView().findViewById<ImageView>(R.id.cover_imageview).scaleType = ImageView.ScaleType.CENTER_CROP
        }

        // On the first Loaded render prevForm is null, so the cover always loads once, replacing
        // any image from the arguments. The old request is cancelled first so a late response
        // cannot overwrite the new image.
        if (form.imageUrlOrDefault != prevForm?.imageUrlOrDefault) {
            AppHolder.imageLoader.cancelRequest(requireView().findViewById<ImageView>(R.id.cover_imageview))
            requireView().findViewById<ShimmerFrameLayout>(R.id.coverShimmer)?.startShimmer()
            AppHolder.imageLoader
                .run { CoverImages.forUrl(this, form.imageUrlOrDefault) }
                .into(
                    requireView().findViewById<ImageView>(R.id.cover_imageview),
                    requireView().findViewById<ShimmerFrameLayout>(R.id.coverShimmer)
                        .createShimmerListener()
                )
            // Also starts a fetch with no target view for CoverImages.forForm of this form.
            AppHolder.imageLoader.run { CoverImages.forForm(this, form) }.fetch()
        }

        requireView().findViewById<DownloadedBadge>(R.id.downloaded_badge)
            .updateDownloadState(props.isDownloaded, form)

        requireView().findViewById<TextView>(R.id.title_textview).text = form.title
        requireView().findViewById<ImageButton>(R.id.edit_button_book_title).apply {
            // Editing is offered only when form.can.edit is true and the device is online; a null
            // can hides the button. The listener is cleared when hidden.
            if (form.can?.edit == true && !props.isOffline) {
                setOnClickListener { showTitleEditor(form.title) }
                visibility = View.VISIBLE
            } else {
                setOnClickListener(null)
                visibility = View.GONE
            }
        }
        // author links are only clickable when online
        requireView().findViewById<TextView>(R.id.author_textview).run {
            if (props.isOffline) this.movementMethod = null
            else this.movementMethod = LinkMovementMethod.getInstance()
        }
        // addText = true is passed on to AuthorFormatter.format together with the form's authors.
        requireView().findViewById<TextView>(R.id.author_textview).text = AuthorFormatter.format(
            requireContext(),
            form.authors,
            addText = true
        )

        // The duration row is shown only for audio forms. totalDuration is in whole seconds,
        // derived in ViewStateFactory.create from the form's extents.
        if (form.formType == FormType.AUDIO) {
            requireView().findViewById<TextView>(R.id.bookDurationTextView).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.bookDurationTextView).run {
                val helper = RichTextHelper(context)
                val durationFormatted = props.totalDuration?.let {
                    AuthorFormatter.formatDuration(this@BookFragment.resources, it.toLong())
                }
                text = this@BookFragment.getRichString(R.string.text_book_duration, helper, durationFormatted.toString())
            }
        } else {
            requireView().findViewById<TextView>(R.id.bookDurationTextView).visibility = View.GONE
        }

        // Unbinding before binding keeps repeated renders from stacking bindings. Tapping the
        // rating switches to the REVIEWS tab.
        requireView().findViewById<BookStats>(R.id.book_stats).run {
            unbind()
            onRatingClicked = {
                fragmentHelper?.selectTab(Tab.REVIEWS)
            }
            bind(this@BookFragment, props.book.id)
        }
        // link to the book's other forms
        when {
            // Picks the first other form of the book in the order audio, epub, pdf. Example:
            // viewing the epub of a book that has audio and epub shows the audiobook button. If
            // the only form is the current one, the button is hidden.
            props.book.forms?.audio != null && props.book.forms.audio != props.form.id ->
                requireView().findViewById<MaterialButton>(R.id.checkout_button).run {
                    text = getString(R.string.text_buy_audiobook)
                    setOnClickListener { it.context.openForm(props.book.forms.audio) }
                    visibility = View.VISIBLE
                }
            props.book.forms?.epub != null && props.book.forms.epub != props.form.id ->
                requireView().findViewById<MaterialButton>(R.id.checkout_button).run {
                    text = getString(R.string.text_buy_ebook)
                    setOnClickListener { it.context.openForm(props.book.forms.epub) }
                    visibility = View.VISIBLE
                }
            props.book.forms?.pdf != null && props.book.forms.pdf != props.form.id ->
                requireView().findViewById<MaterialButton>(R.id.checkout_button).run {
                    text = getString(R.string.text_buy_ebook)
                    setOnClickListener { it.context.openForm(props.book.forms.pdf) }
                    visibility = View.VISIBLE
                }
            else -> requireView().findViewById<MaterialButton>(R.id.checkout_button).visibility = View.GONE
        }

        // Add/remove book to your collection
        props.addBookAffordanceProps.let { addBookAffordanceProps ->
            requireView().findViewById<AddBookAffordance>(R.id.addBookAffordance).bind(addBookAffordanceProps)
        }

        // Uses the LONG date style of the default locale for both licence dates below.
        val accessDateFormat = DateFormat.getDateInstance(DateFormat.LONG)

        // a licence start date is only shown while it is still in the future
        val licenceAfter = form.licence?.after?.takeIf { it > EpochTimestamp.now }

        // With access, the text shows the licence end date when there is one and is hidden
        // otherwise. Without access, a future start date is shown; with no future start date, both
        // the text and the downloaded badge are hidden.
        if (form.access) {
            requireView().findViewById<TextView>(R.id.availabilityTextView).setTextOrGone(
                if (form.licence?.before != null)
                    getString(
                        R.string.text_availability,
                        accessDateFormat.format(form.licence.before.date)
                    )
                else
                    null
            )
        } else {
            licenceAfter?.let {
                requireView().findViewById<TextView>(R.id.availabilityTextView).setTextOrGone(
                    getString(R.string.text_available_date, accessDateFormat.format(licenceAfter.date))
                )
            } ?: run {
                requireView().findViewById<TextView>(R.id.availabilityTextView).visibility =
                    View.GONE
                requireView().findViewById<DownloadedBadge>(R.id.downloaded_badge).visibility =
                    View.GONE
            }
        }

        // reactions
        props.book.let { book ->
            requireView().findViewById<ReactionStrip>(R.id.reaction_strip).run {
                bind(
                    owner = this@BookFragment,
                    data = ReactionStrip.Data(ReactionTarget.Book(book.id))
                )
            }
        }

        // Hands the whole form to the affordance; updateBuyButtonVisibility reads its enabled
        // state.
        requireView().findViewById<ReadBookAffordance>(R.id.read_book_affordance).bindForm(form)

        // Buy button
        requireView().findViewById<BookPricingWidget>(R.id.bookPricingWidget).run {
            // A logged-out user is sent to login and nothing is bought. Otherwise each store price
            // type opens its own purchase or redeem screen, and any other price type does nothing.
            onBuyClicked = { context, price ->
                if (props.currentUser == null) {
                    store.dispatch(AuthActions.RequestLogin(context = context))
                } else {
                    when (price) {
                        is Price.Store.Stripe -> BookPurchaseActivity.start(context, form.id, price)
                        is Price.Store.PublisherCredits -> context.openRedeemPublisherCredits(form.id, price)
                        is Price.Store.SimonSchuster -> context.openRedeemSimonSchuster(form.id, price)
                        is Price.Store.MediumEmployee -> context.openRedeemMediumEmployee(form.id, price)
                        else -> Unit
                    }
                }
            }
            // Account type and publisher credits are both null while logged out.
            bind(form, props.currentUser?.accountType, props.currentUser?.publisherCredits)
            visibility = View.VISIBLE
        }

        // Collapsed description (book)
        if (form.description != prevForm?.description) {
            requireView().findViewById<TextView>(R.id.description_textview).apply {
                text = form.description?.let {
                    HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
                } ?: ""
                if (text?.isNotBlank() == true) {
                    visibility = View.VISIBLE
                    requireView().findViewById<MaterialButton>(R.id.read_more_button).visibility = View.VISIBLE
                    requireView().findViewById<MaterialButton>(R.id.read_more_button).setOnClickListener { fragmentHelper?.selectTab(Tab.ABOUT) }
                } else {
                    visibility = View.GONE
                    requireView().findViewById<MaterialButton>(R.id.read_more_button).visibility = View.GONE
                    requireView().findViewById<MaterialButton>(R.id.read_more_button).setOnClickListener(null)
                }
            }
        }

        requireView().findViewById<RatingBar>(R.id.rating_bar).run {
            // Shows the user's own rating, or 0 when there is none. The listener is replaced on
            // every render, so it always sees the latest props.
            rating = props.book.me?.rating ?: 0f
            // Setting the rating from code fires this listener with fromUser false, which returns
            // at once. That is why the resets to the stored rating below do not loop.
            setOnRatingBarChangeListener { bar, staticRating, fromUser ->
                when {
                    // only changes made by the user are handled
                    !fromUser -> return@setOnRatingBarChangeListener
                    // in offline mode, setRating is not allowed.
                    props.isOffline -> {
                        store.dispatch(FeedbackAction.ShowSnackbar(R.string.offline_mode_cannot_write))
                        bar?.rating = props.book.me?.rating ?: 0f
                    }
                    // toInt truncates the value, so 0.5 also counts as zero and the bar springs
                    // back to the stored rating. 3.5 would be posted as 3.
                    fromUser && staticRating.toInt() == 0 -> {
                        // a zero rating is rejected
                        bar?.rating = props.book.me?.rating ?: 0f
                    }
                    else -> {
                        // ratingId is the id of the user's own review when the store holds one,
                        // and null otherwise.
                        val destructive = BooksRequests.PostRatingReview(
                            bookId = props.book.id,
                            rating = staticRating.toInt(),
                            ratingId = props.mineReview?.id
                        )
                        // When logged out, the post is handed to the login request as its
                        // continuation, and the bar is cleared to 0 until then.
                        if (props.currentUser == null) {
                            store.dispatch(
                                AuthActions.RequestLogin(
                                    continuationAction = destructive,
                                    context = requireContext()
                                )
                            )
                            bar?.rating = 0f
                        } else {
                            store.dispatch(destructive)
                        }
                    }
                }
            }
        }
        // allows adding of a review
        requireView().findViewById<MaterialButton>(R.id.rate_button).run {
            // A titled review of the user's own shows "edit review". Otherwise a rating without a
            // review shows "rate review", and no rating shows "write review".
            text = when {
                !props.mineReview?.title.isNullOrEmpty() ->
                    getString(R.string.edit_review)
                else ->
                    getString(if (props.book.me?.rating != null) R.string.rate_review else R.string.write_review)
            }
            // Offline users get a snackbar, logged-out users a login request. Otherwise the review
            // screen opens with the book and form ids; if the fragment has no context, nothing
            // happens.
            setOnClickListener {
                when {
                    props.isOffline ->
                        store.dispatch(FeedbackAction.ShowSnackbar(R.string.offline_mode_cannot_write))
                    props.currentUser == null -> store.dispatch(AuthActions.RequestLogin())
                    else ->
                        this@BookFragment.context?.let { fragmentContext ->
                            openBookReview(
                                context = fragmentContext,
                                bookId = props.book.id,
                                formId = readFormId()
                            )
                        }
                }
            }
        }
    }

    private fun showTitleEditor(title: String) {
        // The dialog is prefilled with the current title. Submitting dispatches an update of this
        // form's title, and the new title arrives through the store on a later render.
        val time = TextInputDialog.TextInputDialogBuilder().apply {
            titleTextResId = R.string.book_title
            type = FormField.InputType.TEXT
            inputText = title
            buttonTextResId = R.string.ok
        }.build()
        time.onSubmit = { newTitle ->
            store.dispatch(FormsRequests.Update(readFormId(), newTitle))
        }
        time.show(parentFragmentManager, null)
    }

    private fun showMenuSheet() {
        // The bottom sheet gets its own argument bundle holding the form id and is shown by the
        // parent fragment manager.
        val menuDialog = BookMenuBottomSheetFragment()
        val bundle = Bundle()
        bundle.setFormId(readFormId())
        menuDialog.arguments = bundle
        menuDialog.show(parentFragmentManager, null)
    }

    // Fades `show` in and `hide` out, tagging the shown view with true
    private fun crossFade(hide: View, show: View) {
        val animationDuration = resources.getInteger(R.integer.animation_duration).toLong()
        // updateToolbarVisibility reads these tags to avoid restarting a fade that is already
        // showing the right toolbar.
        show.tag = true
        show.visibility = View.VISIBLE
        // Each view's running animation is cancelled before the new one starts. Alpha animates
        // from its current value, so a reversed fade continues smoothly.
        show.animate().apply {
            cancel()
            duration = animationDuration
            alpha(1f)
            setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    show.visibility = View.VISIBLE
                }
            })
            start()
        }
        hide.tag = false
        hide.animate().apply {
            cancel()
            duration = animationDuration
            alpha(0f)
            setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // The hidden toolbar ends INVISIBLE, not GONE, so it keeps its space in the
                    // layout.
                    hide.visibility = View.INVISIBLE
                }
            })
            start()
        }
    }

    // Scales the header down as it scrolls under the toolbar, to no less than a third of its height
    private fun scaleHeader() {
        val headerView = view?.findViewById<ConstraintLayout>(R.id.header_container) ?: return
        val toolbarView = view?.findViewById<Toolbar>(R.id.toolbar) ?: return
        val maxHeight = headerView.height.toFloat()
        // Skips a hidden header and a header not yet laid out, which has height 0, so the division
        // below never divides by zero.
        if (headerView.visibility != View.VISIBLE || maxHeight <= 0) {
            return
        }

        val toolbarMaxY = requireView().findViewById<ConstraintLayout>(R.id.rootLayout).getDescendantRect(toolbarView).bottom.toFloat()
        val headerY = requireView().findViewById<ConstraintLayout>(R.id.rootLayout).getDescendantRect(headerView).bottom.toFloat()
        // Example with header height 300 and toolbar bottom 100. A header bottom of 500 gives 400
        // and ratio 1, so full size. A bottom of 250 gives 150 and ratio 0.5. A bottom of 120
        // gives 20, raised to the floor of 100, so ratio 0.333.
        val scroll = Math.max(headerY - toolbarMaxY, 0.33333334f * maxHeight)
        val ratio = Math.min(1f, scroll / maxHeight)

        headerView.run {
            // The pivot is the bottom center, so the header shrinks toward its bottom edge.
            // Elevation shrinks in step with the scale.
            pivotX = width / 2f
            pivotY = height.toFloat()
            scaleX = ratio
            scaleY = ratio
        }
        ViewCompat.setElevation(headerView, elevation() * ratio)
    }

    // Swaps the two toolbars depending on how far the header has scrolled
    private fun updateToolbarVisibility() {
        val toolbarView = view?.findViewById<Toolbar>(R.id.toolbar) ?: return
        val collapsedToolbarView = view?.findViewById<Toolbar>(R.id.toolbar_collapsed) ?: return

        val headerView = view?.findViewById<ConstraintLayout>(R.id.header_container) ?: return
        val toolbarMaxY = requireView().findViewById<ConstraintLayout>(R.id.rootLayout).getDescendantRect(toolbarView).bottom
        val headerRect = requireView().findViewById<ConstraintLayout>(R.id.rootLayout).getDescendantRect(headerView)
        // Example: toolbar bottom 100 and header height 300 give a threshold of 200. A header
        // bottom of 250 fades in the collapsed toolbar; a bottom of 150 fades the main toolbar
        // back in.
        val headerY = toolbarMaxY + (headerRect.height() * 0.33333334f).roundToInt()

        if (headerRect.bottom >= headerY) {
            if (collapsedToolbarView.tag != true)
                crossFade(toolbarView, collapsedToolbarView)
        } else {
            if (toolbarView.tag != true)
                crossFade(collapsedToolbarView, toolbarView)
        }
    }

    /**
     * Shows the toolbar's open button only while the read affordance is enabled and has scrolled
     * up to or above the toolbar's bottom. Example: toolbar bottom 100 and affordance bottom 90
     * show it, while 110 hides it. Nothing changes until both views have a height.
     */
    private fun updateBuyButtonVisibility() {
        val toolbarView = view?.findViewById<Toolbar>(R.id.toolbar) ?: return
        val buyButtonView = view?.findViewById<FrameLayout>(R.id.read_book_affordance) ?: return

        if (toolbarView.height > 0 && buyButtonView.height > 0) {
            val toolbarMaxY = requireView().findViewById<ConstraintLayout>(R.id.rootLayout).getDescendantRect(toolbarView).bottom
            val headerRect = requireView().findViewById<ConstraintLayout>(R.id.rootLayout).getDescendantRect(buyButtonView)

            view?.findViewById<Button>(R.id.open_button)?.let { button ->
                button.visibility = if (buyButtonView.isEnabled && headerRect.bottom <= toolbarMaxY)
                    View.VISIBLE
                else
                    View.GONE
            }
        }
    }

    /**
     * Tab order follows the enum declaration: ABOUT, FEED, READERS, REVIEWS. ABOUT and READERS are
     * built from the form id, REVIEWS and FEED from the book id. Being a data class, two props
     * with the same form and book id compare equal.
     */
    private data class TabRendererProps(private val form: Form, private val bookId: String) : TabRenderer.TabRendererProps, AppComponent {

        override val tabTypes: List<Tab> = Tab.values().toList()

        /**
         * The cast throws ClassCastException for any tab type that is not Tab. The ABOUT
         * fragment's "view all readers" action switches to the READERS tab.
         */
        override fun createFragment(tabRenderer: TabRenderer, tabType: TabRenderer.TabType): BaseFragment =
            when (tabType as Tab) {
                Tab.ABOUT -> BookAboutFragment.newInstance(form.id).also { it.setOnViewAllReadersClicked { tabRenderer.selectTab(Tab.READERS) } }
                Tab.READERS -> ReadersFragment.newInstance(form.id)
                Tab.REVIEWS -> BookReviewsFragment.newInstance(bookId)
                Tab.FEED -> FeedFragment.newInstance(FeedType.Book(bookId))
            }

        override fun getTabTextResId(tabType: TabRenderer.TabType) = when (tabType as Tab) {
            Tab.ABOUT -> R.string.about
            Tab.READERS -> R.string.readers
            Tab.FEED -> R.string.feed
            Tab.REVIEWS -> R.string.reviews
        }

        override fun onTabChanged(tabType: TabRenderer.TabType) {
            // check throws IllegalStateException for a non-Tab type. The event carries the tab's
            // trackingName merged with the form's metadata.
            check(tabType is Tab)
            eventReporter.logEvent("Show Book Tab", mapOf("tab" to tabType.trackingName) + formMetadata(form))
        }
    }

    sealed class ViewState {
        object Empty : ViewState()
        data class Loaded(
            val form: Form,
            val book: Book,
            val totalDuration: Int?,
            val mineReview: Review?,
            val addBookAffordanceProps: AddBookAffordance.Props,
            val currentUser: User?,
            val isDownloaded: Boolean?,
            val isOffline: Boolean
        ) : ViewState()

        companion object ViewStateFactory {
            /**
             * Empty is returned when the form is not in the store or its book is not; a form with
             * no book looks up a null key.
             */
            fun create(state: AppState, formId: String): ViewState {
                val form = state.forms.objects[formId] ?: return ViewState.Empty
                val book = state.books.books[form.book?.id] ?: return ViewState.Empty
                return ViewState.Loaded(
                    form = form,
                    book = book,
                    totalDuration = form.extents?.durationSeconds?.toInt(),
                    mineReview = state.books.mineReviews[book.id]?.let { state.books.reviews[it] },
                    addBookAffordanceProps = AddBookAffordance.Props.create(state, formId),
                    currentUser = state.currentUser,
                    isDownloaded = state.isFormFullyDownloaded(formId),
                    isOffline = state.ui.isOffline
                )
            }
        }
    }

    companion object BookFragmentArgs {
        /**
         * Only the form id is required; the initial tab and shared image URL are optional and
         * default to null.
         */
        fun createArguments(formId: String, initialTab: Tab? = null, sharedImageUrl: String? = null) =
            Bundle().apply {
                setFormId(formId)
                setInitialBookTab(initialTab)
                setSharedImageUrl(sharedImageUrl)
            }
    }

    enum class Tab : TabRenderer.TabType {
        ABOUT,
        FEED,
        READERS,
        REVIEWS;

        /**
         * Names sent with the tab analytics event; FEED is reported as "Activity".
         */
        val trackingName: String
            get() = when (this) {
                ABOUT -> "About"
                FEED -> "Activity"
                READERS -> "Readers"
                REVIEWS -> "Reviews"
            }
    }
}
