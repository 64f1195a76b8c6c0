/*
 * Draws one book row, either a form looked up by id in the app state or a search hit, and keeps it
 * in step with store updates. Each host turns the current AppState and a CellData into a Props
 * value through Props.create, then calls renderData with the new and previous Props. There are
 * three hosts: BookCell itself through bind and unbind, the Epoxy-style BookCellItem, and
 * SelectableBookCellItem. All three share renderData and clearView from the companion object.
 * Cover, title and author text are redrawn only when they differ from the previous Props, while
 * every other part is set again on each render.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.extensions.createShimmerListener
import com.garvira.android.extensions.formatAuthorName
import com.garvira.android.extensions.formatTitle
import com.garvira.android.extensions.loadCover
import com.garvira.android.extensions.openFormDetail
import com.garvira.android.extensions.primaryLanguage
import com.garvira.android.extensions.setDrawable
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.extensions.stopShimmerEffect
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.Form
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.base.SelectableComponent
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.DownloadedBadge
import com.garvira.android.ui.createListPopup
import app.core.AppComponent
import app.core.AppHolder.imageLoader
import com.garvira.android.R
import java.util.Locale

/**
 * Self-contained view host: it inflates the row layout into itself and owns at most one store
 * connection at a time, which bind replaces and unbind drops.
 */
class BookCell(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), AppComponent {

    /**
     * Null before the first bind and after unbind, so a second unbind or a bind on a fresh cell
     * needs no special case.
     */
    private var subscription: StoreConnection? = null

    init {
        // The layout holds every view id that renderData and clearView look up, so those calls
        // only work on this view or one inflated from the same layout, as BookCellItem does.
        inflate(context, R.layout.component_book_cell, this)
    }

    /**
     * The old connection is ended before the new one is made, so a reused cell never gets renders
     * for two CellData values at once. The render lambda captures data, so a cell shows only the
     * data from its latest bind.
     */
    fun bind(owner: LifecycleOwner, data: CellData) {
        // Unsubscribe from any existing subscription
        subscription?.terminate()

        // Subscribe to store updates
        subscription = store.connect(
            owner,
            mapStateToProps = { state -> Props.create(state, data) },
            render = { props, oldProps -> renderData(this, data, props, oldProps) }
        )
    }

    /**
     * The connection is ended before clearView runs, so a late render cannot refill the views just
     * cleared.
     */
    fun unbind() {
        subscription?.terminate()
        subscription = null
        clearView(this)
    }

    /**
     * Everything renderData needs from the store for one row. Only coverUrl, title and authors are
     * compared with the previous Props to skip redundant view work.
     */
    data class Props(
        val form: Form?,
        val coverUrl: String?,
        val title: String?,
        val authors: List<Author>?,
        val showChevron: Boolean,
        val isDownloaded: Boolean,
        val canDelete: Boolean,
    ) {
        companion object {

            /**
             * form is read from state.forms by data.id for both CellData kinds, so a search result
             * whose id is already in the store also gets download state and badges.
             */
            fun create(state: AppState, data: CellData, isSelectable: Boolean = false): Props {
                val form = state.forms.objects[data.id]
                // Example: a Form with a container gives false, a Form with no container and
                // hideChevron false gives true, and any call with isSelectable true gives false
                // whatever the data says.
                val showChevron = !isSelectable && when (data) {
                    is CellData.Form -> data.container == null && !data.hideChevron
                    is CellData.SearchResult -> !data.hideChevron
                }

                return when (data) {
                    is CellData.Form -> {
                        val coverUrl = form?.imageUrlOrDefault
                        val title = form?.title
                        val authors = form?.authors
                        // A form missing from the store counts as not downloaded rather than
                        // unknown.
                        val isDownloaded = form?.id?.let { state.isFormFullyDownloaded(it) } ?: false

                        // Check if course is archived (cannot remove books from archived courses)
                        val courses = state.courses.courses
                        // Only a Course container can block deletion. With a Group container, no
                        // container, or a courseId missing from the courses map, archived is false
                        // and canDelete is true.
                        val courseId = (data.container as? ContainerRef.Course)?.courseId
                        val course = courseId?.let { courses[it] }
                        val archived = course?.let { it.archived } ?: false
                        val canDelete = !archived

                        Props(
                            form = form,
                            coverUrl = coverUrl,
                            title = title,
                            authors = authors,
                            showChevron = showChevron,
                            isDownloaded = isDownloaded,
                            canDelete = canDelete
                        )
                    }
                    is CellData.SearchResult -> {
                        // Cover, title and authors come from the search result itself, so they
                        // show even when the form is not in the store. canDelete is always false
                        // here.
                        val searchResult = data.searchResult.result
                        val coverUrl = searchResult.imageUrlOrDefault
                        val title = searchResult.title
                        val authors = searchResult.authors
                        val isDownloaded = form?.id?.let { state.isFormFullyDownloaded(it) } ?: false

                        Props(
                            form = form,
                            coverUrl = coverUrl,
                            title = title,
                            authors = authors,
                            showChevron = showChevron,
                            isDownloaded = isDownloaded,
                            canDelete = false
                        )
                    }
                }
            }
        }
    }

    /**
     * Input describing which book to show and how. id is the key used to look up the form in
     * state.forms and the value handed to the click handler.
     */
    sealed class CellData {
        abstract val id: String
        abstract val descriptionText: CharSequence?
        abstract val showDownloadIndicator: Boolean
        abstract val hideChevron: Boolean

        /**
         * Mutable and outside any constructor, so it is not part of data-class equality, copy or
         * toString. Each new instance starts with defaultOnClick, and setting it to null makes
         * renderData drop the row's click listener and background.
         */
        var clickHandler: ((Context, String) -> Unit)? = Companion::defaultOnClick

        data class Form(
            val formId: String,
            override val descriptionText: CharSequence? = null,
            val container: ContainerRef? = null,
            override val showDownloadIndicator: Boolean = false,
            override val hideChevron: Boolean = false,
        ) : CellData() {
            override val id: String
                get() = formId
        }

        data class SearchResult(
            val searchResult: SearchResultItem<FormSearchResult>,
            override val descriptionText: CharSequence? = null,
            override val showDownloadIndicator: Boolean = false,
            override val hideChevron: Boolean = false,
        ) : CellData() {
            /**
             * Read once at construction from the search item, unlike Form, whose id getter reads
             * formId on each access.
             */
            override val id: String = searchResult.id
        }
    }

    /**
     * Where a listed form lives. It decides which id the remove action carries, and for a Course
     * whether the remove button is shown.
     */
    sealed class ContainerRef {
        data class Group(val groupId: String) : ContainerRef()
        data class Course(val courseId: String) : ContainerRef()
    }

    /**
     * List model for selection mode. Clicks go through SelectableComponent.onItemClicked instead
     * of a listener on the row view, and Props are built with isSelectable true, so the chevron is
     * hidden.
     */
    class SelectableBookCellItem(
        owner: LifecycleOwner,
        data: CellData.Form,
        isSelected: Boolean,
        isEnabled: Boolean = true
    ) : SelectableComponent<Props>(owner, isSelected, isEnabled) {

        /**
         * Saved before the copy below, because the copy starts over with defaultOnClick and is
         * then set to null.
         */
        private val onClick: ((context: Context, id: String) -> Unit)? = data.clickHandler
        /**
         * Clearing the handler on the rendered copy makes renderData leave the row with no click
         * listener and no selectable background, so only the caller's onClick, run through
         * onItemClicked, reacts to a tap.
         */
        private val item: CellData.Form = data.copy().apply { clickHandler = null }

        init {
            // The model identity joins data.toString(), which covers only the constructor
            // properties, with the selected and enabled flags. A change in selection therefore
            // yields a distinct id.
            id("SelectableBookCell", data.toString(), isSelected.toString(), isEnabled.toString())
        }

        override fun createContentView(context: Context): View = BookCell(context)

        /**
         * Uses the handler captured from the original data, which may be null, in which case a tap
         * does nothing.
         */
        override fun onItemClicked(context: Context) {
            onClick?.invoke(context, item.id)
        }

        override val data: CellData.Form
            get() = item

        override fun mapStateToProps(state: AppState): Props {
            return Props.create(state, data, isSelectable = true)
        }

        override fun bindContent(props: Props, prev: Props?, view: View) {
            renderData(view, data, props, prev)
        }
    }

    /**
     * List model that renders into a view inflated from the same layout that BookCell uses, with
     * Props built from the store through StoreEpoxyModel.
     */
    class BookCellItem(owner: LifecycleOwner, override val data: CellData) :
        StoreEpoxyModel<Props>(owner, R.layout.component_book_cell) {

        init {
            id("BookCell", data.toString())
        }

        override fun unbind(view: View) {
            // The view is cleared before the base class unbinds, so a recycled view starts empty
            // when its next model renders.
            clearView(view)
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): Props {
            return Props.create(state, data)
        }

        override fun render(props: Props, prev: Props?, view: View) {
            renderData(view, data, props, prev)
        }
    }

    companion object : AppComponent {

        /**
         * The handler every new CellData starts with: it opens the form detail screen for the id.
         */
        fun defaultOnClick(context: Context, formId: String) {
            context.openFormDetail(formId)
        }

        /**
         * prev is null on the first render. A null coverUrl or title then equals prev?.coverUrl or
         * prev?.title, so those blocks are skipped and the views keep the state clearView or
         * inflation left.
         */
        private fun renderData(view: View, data: CellData, props: Props, prev: Props?) {
            val form = props.form

            // Update cover
            if (props.coverUrl != prev?.coverUrl) {
                // Any load still running into this ImageView is cancelled before the image is
                // cleared, so an earlier URL cannot land after the new one.
                imageLoader().cancelRequest(view.findViewById<ImageView>(R.id.bookCellCoverImageView))
                view.findViewById<ImageView>(R.id.bookCellCoverImageView).setImageResource(0)
                if (props.coverUrl != null) {
                    view.findViewById<ShimmerFrameLayout>(R.id.bookCellShimmer).startShimmer()
                    // The shimmer listener is built from the same shimmer layout that was just
                    // started and is handed to the load along with the target view.
                    loadCover(imageLoader(), props.coverUrl)
                        .into(
                            view.findViewById<ImageView>(R.id.bookCellCoverImageView),
                            view.findViewById<ShimmerFrameLayout>(R.id.bookCellShimmer).createShimmerListener()
                        )
                } else {
                    // With no URL, no load starts, so the shimmer is stopped here and the image
                    // stays empty.
                    view.findViewById<ShimmerFrameLayout>(R.id.bookCellShimmer).stopShimmerEffect()
                }
            }

            // Update title
            if (props.title != prev?.title) {
                // A known title hides the title placeholder. A null title shows it shimmering with
                // empty text, so the row still has a visible title slot while the form loads.
                if (props.title != null) {
                    view.findViewById<ShimmerFrameLayout>(R.id.bookCellTitleShimmer).stopShimmerEffect()
                    view.findViewById<ShimmerFrameLayout>(R.id.bookCellTitleShimmer).setVisibility(View.GONE)
                    view.findViewById<TextView>(R.id.bookCellTitleTextView).setText(formatTitle(props.title))
                } else {
                    view.findViewById<ShimmerFrameLayout>(R.id.bookCellTitleShimmer).setVisibility(View.VISIBLE)
                    view.findViewById<ShimmerFrameLayout>(R.id.bookCellTitleShimmer).startShimmer()
                    view.findViewById<TextView>(R.id.bookCellTitleTextView).setText("")
                }
            }

            // Update download indicator
            if (data.showDownloadIndicator) {
                // Both the download state and the form are passed, so the badge can draw from the
                // form even when it is not fully downloaded. The badge is only updated and shown
                // when the cell data asks for it.
                view.findViewById<DownloadedBadge>(R.id.bookCellDownloadedBadge).updateDownloadState(props.isDownloaded, props.form)
                view.findViewById<DownloadedBadge>(R.id.bookCellDownloadedBadge).setVisibility(View.VISIBLE)
            } else {
                view.findViewById<DownloadedBadge>(R.id.bookCellDownloadedBadge).setVisibility(View.GONE)
            }

            // Update description
            if (data.descriptionText != null) {
                // Explicit description text wins and is set on every render. Otherwise the first
                // author's formatted name is used, set only when the author list changed, and an
                // empty list or a null list gives empty text.
                view.findViewById<TextView>(R.id.bookCellDetailTextView).setText(data.descriptionText)
            } else if (props.authors != prev?.authors) {
                val authorName = props.authors?.firstOrNull()?.name
                view.findViewById<TextView>(R.id.bookCellDetailTextView).setText(authorName?.let { formatAuthorName(it) } ?: "")
            }

            // Update container action (menu button)
            if ((data as? CellData.Form)?.container != null) {
                // Only rows inside a container reach this. Other rows keep the GONE state from
                // clearView, and an archived course hides the button too.
                view.findViewById<ImageButton>(R.id.bookCellActionButton).setVisibility(if (props.canDelete) View.VISIBLE else View.GONE)
                view.findViewById<ImageButton>(R.id.bookCellActionButton).setOnClickListener {
                    showRemoveDialog(data, view.findViewById<ImageButton>(R.id.bookCellActionButton))
                }
            }

            // Update search result extra badges
            if (data is CellData.SearchResult) {
                // Both badges are hidden first on every render, so a badge from an earlier render
                // does not survive when the form's language or price changes.
                view.findViewById<ImageView>(R.id.bookCellSpecialBadgeImageView).setVisibility(View.GONE)
                view.findViewById<TextView>(R.id.bookCellBadgeTextView).setVisibility(View.GONE)

                form?.let { f ->
                    // Language badge
                    f.language?.let { language ->
                        val appLang = Locale.getDefault().primaryLanguage
                        // A badge shows only when the form's language differs from the device's
                        // primary language, the map below has an entry for it, and EmojiLibrary
                        // finds that character. If any step fails, the badge stays hidden.
                        if (language != appLang) {
                            flagEmojis[language]?.let { emojiChar ->
                                EmojiLibrary.findEmojiByChar(emojiChar)?.let { emoji ->
                                    view.findViewById<ImageView>(R.id.bookCellSpecialBadgeImageView).setImageResource(emoji.getDrawableResId(view.context))
                                    view.findViewById<ImageView>(R.id.bookCellSpecialBadgeImageView).setVisibility(View.VISIBLE)
                                }
                            }
                        }
                    }

                    // Text badge (Free, Add, or Credits)
                    if (f.free) {
                        // Free wins over access, so a free form always shows the free label,
                        // whatever its access flag.
                        view.findViewById<TextView>(R.id.bookCellBadgeTextView).setText(view.context.getString(R.string.book_cell_badge_free))
                        view.findViewById<TextView>(R.id.bookCellBadgeTextView).setVisibility(View.VISIBLE)
                    } else if (f.access == false) {
                        // Only an explicit false reaches here. A locked form shows the credits
                        // icon when any price is a publisher-credits store price, and otherwise it
                        // gets no text badge.
                        if (f.prices?.any { it is Price.Store.PublisherCredits } == true) {
                            view.findViewById<ImageView>(R.id.bookCellCreditsImageView).setVisibility(View.VISIBLE)
                        }
                    } else {
                        // Reached when access is true or null, so a form with unknown access also
                        // gets the add label.
                        view.findViewById<TextView>(R.id.bookCellBadgeTextView).setText(view.context.getString(R.string.content_form_add))
                        view.findViewById<TextView>(R.id.bookCellBadgeTextView).setVisibility(View.VISIBLE)
                    }

                    // Audio icon in title for audio forms
                    view.findViewById<TextView>(R.id.bookCellTitleTextView).setDrawable(
                        if (f.formType == FormType.AUDIO) ContextCompat.getDrawable(view.context, R.drawable.ic_audio) else null
                    )
                }
            }

            // Update chevron visibility
            view.findViewById<ImageView>(R.id.bookCellNavigationImageView).setVisibility(if (props.showChevron) View.VISIBLE else View.GONE)

            // Set click handlers
            if (data.clickHandler != null) {
                // The listener reads data.clickHandler when tapped, not when bound, so a later
                // change to the var takes effect without a new render.
                view.setOnClickListener { data.clickHandler?.invoke(view.context, data.id) }
                view.setSelectableBackground()
            } else {
                // No handler means no tap feedback either, so the selectable background is
                // removed.
                view.setBackgroundResource(0)
            }

            // Headphones icon for audio formats
            view.findViewById<ImageView>(R.id.bookCellAudioIconImageView).setVisibility(
                if (form?.formType == FormType.AUDIO) View.VISIBLE else View.GONE
            )
        }

        /**
         * Resets the row to a blank state with no listeners. The navigation chevron is left
         * visible, and every other optional element is hidden.
         */
        private fun clearView(view: View) {
            // Clear all views
            view.findViewById<ShimmerFrameLayout>(R.id.bookCellShimmer).stopShimmerEffect()
            imageLoader().cancelRequest(view.findViewById<ImageView>(R.id.bookCellCoverImageView))
            view.findViewById<ImageView>(R.id.bookCellCoverImageView).setImageResource(0)
            view.findViewById<ShimmerFrameLayout>(R.id.bookCellTitleShimmer).stopShimmerEffect()
            view.findViewById<ShimmerFrameLayout>(R.id.bookCellTitleShimmer).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.bookCellTitleTextView).setText("")
            view.findViewById<TextView>(R.id.bookCellDetailTextView).setText("")
            view.findViewById<TextView>(R.id.bookCellBadgeTextView).setVisibility(View.GONE)
            view.findViewById<TextView>(R.id.bookCellBadgeTextView).setText("")
            view.findViewById<ImageView>(R.id.bookCellCreditsImageView).setVisibility(View.GONE)
            view.findViewById<ImageView>(R.id.bookCellSpecialBadgeImageView).setVisibility(View.GONE)
            view.findViewById<ImageButton>(R.id.bookCellActionButton).setVisibility(View.GONE)
            view.findViewById<ImageButton>(R.id.bookCellActionButton).setOnClickListener(null)
            view.findViewById<ImageView>(R.id.bookCellNavigationImageView).setVisibility(View.VISIBLE)
            view.setOnClickListener(null)
        }

        private fun showRemoveDialog(data: CellData.Form, view: View) {
            // Throws if the data has no container. renderData only wires this to the button after
            // checking that the container is non-null.
            val container = checkNotNull(data.container)

            val items = listOf(
                CellView.CellData(startIconResId = R.drawable.ic_delete, titleResId = R.string.share_book_delete_title).apply {
                    onClick = {
                        when (container) {
                            is ContainerRef.Group -> {
                                // Only one of group id and course id is set in the action, so
                                // whatever handles it can tell which kind of container to remove
                                // the book from.
                                store.dispatch(
                                    FeedbackAction.ShowRemoveBookConfirmationDialog(
                                        data.id,
                                        container.groupId,
                                        null
                                    )
                                )
                            }

                            is ContainerRef.Course -> {
                                store.dispatch(
                                    FeedbackAction.ShowRemoveBookConfirmationDialog(
                                        data.id,
                                        null,
                                        container.courseId
                                    )
                                )
                            }
                        }
                    }
                },
            )

            // The popup is anchored to the action button passed in and holds a single delete
            // entry.
            createListPopup(view, items).show()
        }

        // Language codes mapped to flag emojis
        private val flagEmojis = mapOf(
            "en" to "🇬🇧",  // English
            "fr" to "🇫🇷",  // French
            "es" to "🇪🇸",  // Spanish
            "de" to "🇩🇪"   // German
        )
    }
}
