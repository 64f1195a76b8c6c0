/*
 * Shows one review as a StoreEpoxyModel fed from the app state. mapStateToProps looks up the
 * review by data.reviewId, then its book and author. render writes those props into the views, and
 * redraws each section only when its slice of props differs from prevProps. onViewInflated picks
 * the layout from data.mode: either the author row with its menu button, or an embedded BookCell
 * with the form menu button. Both buttons open one popup whose entries depend on whether the
 * signed-in user wrote the review; unbind and a missing review reset the views through clearViews.
 */
package com.garvira.android.components

import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.AuthorFormatter
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openBookReview
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.Review
import com.garvira.android.models.User
import com.garvira.android.models.UserContent
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls

/**
 * A cell displaying a review (title, text, rating and reactions),
 * along with either the reviewer's info or the reviewed book,
 * depending on the data's mode.
 */
open class ReviewCell(owner: LifecycleOwner, override val data: ReviewData)
    : StoreEpoxyModel<ReviewCell.Props>(owner, R.layout.review_cell) {

    init {
        // The model id is built from data.toString(), so two cells whose data print the same text
        // share an id.
        id("ReviewCell", data.toString())
    }

    /**
     * Any field can be null while the matching entity is not yet in the state; render handles each
     * case separately.
     */
    data class Props(
            val review: Review?,
            val book: Book?,
            val user: User?,
            val currentUserId: String?
    )

    /**
     * Book and author are found through the review's own ids. currentUserId comes from auth and
     * decides which menu entries appear.
     */
    override fun mapStateToProps(state: AppState): Props {
        val review = state.books.reviews[data.reviewId]
        val book = state.books.books[review?.bookId]
        val user = state.users.objects[review?.userId]
        return Props(
                review = review,
                book = book,
                user = user,
                currentUserId = state.auth.id
        )
    }

    /**
     * formId is the form captured when render bound the form menu button, so the popup acts on the
     * form the cell is showing.
     */
    private fun onFormMenuClick(
            review: Review,
            formId: String,
            props: Props,
            clicked: View) {
        showMenu(clicked, review, formId, props.currentUserId)
    }
    
    /**
     * In user mode the form comes from the book's first available form. It is null while the book
     * is not loaded, and then choosing edit does nothing.
     */
    private fun onUserMenuClick(
            review: Review,
            props: Props,
            clicked: View) {
        showMenu(clicked, review, props.book?.forms?.firstFormAvailable, props.currentUserId)
    }
    
    private fun showMenu(
            within: View,
            review: Review,
            formId: String?,
            currentUserId: String?) {
        val menu = PopupMenu(within.context, within)
        // The author sees edit and delete, and everyone else sees report. A signed-out viewer has
        // a null currentUserId, which fails the match unless review.userId is also null.
        if (review.userId == currentUserId) {
            menu.menu.add(getAppContext().getString(R.string.edit_review))
            menu.menu.add(getAppContext().getString(R.string.delete_review))
        } else {
            menu.menu.add(getAppContext().getString(R.string.report_review))
        }
        // The handler's Boolean is passed back, so a title that matches no branch is reported as
        // not handled.
        menu.setOnMenuItemClickListener { item ->
            onMenuItemClick(review, formId, within, item)
        }
        menu.show()
    }

    private fun onMenuItemClick(
            review: Review,
            formId: String?,
            within: View,
            item: MenuItem
    ): Boolean {
        // Items are added without ids, so they are matched by title against the same string
        // resources used in showMenu. If edit_review and delete_review resolved to the same text,
        // the delete branch would win because it is checked first.
        return when (item.title) {
            getAppContext().getString(R.string.delete_review) -> {
                store.dispatch(FeedbackAction.ShowDeleteReviewConfirmationDialog(
                        bookId = review.bookId,
                        reviewId = review.id,
                        userId = review.userId
                ))
                true
            }
            getAppContext().getString(R.string.edit_review) -> {
                // The click is consumed even when no form is known and nothing opens.
                if (formId != null) {
                    openBookReview(within.context, review.bookId, formId)
                }
                true
            }
            getAppContext().getString(R.string.report_review) ->{
                store.dispatch(FeedbackAction.ShowReportContentDialog(
                        FeedbackAction.ShowReportContentDialog.Target.Review(review.id)))
                true
            }
            else -> false
        }
    }
    
    /**
     * Resets text, rating and click listeners and unbinds the embedded BookCell. It cancels any
     * pending avatar request before clearing the image. Visibilities and the expanded state are
     * not touched.
     */
    private fun clearViews(container: View) {
        with(container) {
            findViewById<GarviraTextView>(R.id.review_title).text = ""
            findViewById<GarviraTextView>(R.id.review_content).text = ""
            findViewById<MaterialButton>(R.id.expand_button).setOnClickListener(null)
            findViewById<GarviraTextView>(R.id.reactions).text = ""
            findViewById<RatingBar>(R.id.rating_bar).rating = 0f

            findViewById<ImageButton>(R.id.user_menu_button).setOnClickListener(null)
            findViewById<ImageButton>(R.id.form_menu_button).setOnClickListener(null)

            findViewById<BookCell>(R.id.book_cell).unbind()
            AppHolder.imageLoader.cancelRequest(findViewById<CircleImageView>(R.id.user_avatar))
            findViewById<CircleImageView>(R.id.user_avatar).setImageResource(0)
        }
    }

    /**
     * The expand listener is set again on every bind because clearViews removes it. The separator
     * follows data.showSeparator.
     */
    override fun bind(view: View) {
        super.bind(view)
        with(view) {
            findViewById<MaterialButton>(R.id.expand_button)
                    .setOnClickListener { onExpandClick(view) }
            findViewById<View>(R.id.separator).visibility =
                    if (data.showSeparator) View.VISIBLE else View.GONE
        }
    }

    /**
     * Kept on the model, not on the view. false means the content is in its collapsed state, as
     * onExpandClick sets it.
     */
    private var expanded = false 

    /**
     * Collapsing restores five lines with an end ellipsis, and expanding lifts the line limit. The
     * flag flips only after the views change, so the branch reads the state before the click.
     */
    private fun onExpandClick(view: View) {
        with(view) {
            if (expanded) {
                findViewById<GarviraTextView>(R.id.review_content).maxLines = 5
                findViewById<GarviraTextView>(R.id.review_content).ellipsize = TextUtils.TruncateAt.END
                findViewById<MaterialButton>(R.id.expand_button)
                        .text = context.getString(R.string.show_more)
            } else {
                findViewById<GarviraTextView>(R.id.review_content).maxLines = Int.MAX_VALUE
                findViewById<GarviraTextView>(R.id.review_content).ellipsize = null
                findViewById<MaterialButton>(R.id.expand_button)
                        .text = context.getString(R.string.show_less)
            }
        }
        expanded = !expanded
    }

    /**
     * Returns true so the pre-draw pass is never cancelled.
     */
    private fun updateExpandButtonVisibility(view: View): Boolean {
        with(view) {
            // The threshold of five matches the collapsed maxLines: content of 3 lines hides the
            // button, and content of 6 shows it.
            findViewById<MaterialButton>(R.id.expand_button)
                    .visibility =
                    if (findViewById<GarviraTextView>(R.id.review_content).lineCount <= 5)
                        View.GONE else View.VISIBLE
        }
        return true
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        with(view) {
            // Makes links in the formatted content respond to taps.
            findViewById<GarviraTextView>(R.id.review_content).movementMethod = LinkMovementMethod()
            // One listener per view, in the window's tree observer only while the view is attached
            // (a detached view hands out a throwaway observer, so removing it in unbind would miss).
            // It always returns true, so drawing is never held back; it only refreshes the expand
            // button from the current line count.
            val preDrawListener = ViewTreeObserver.OnPreDrawListener { updateExpandButtonVisibility(view) }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = v.viewTreeObserver.addOnPreDrawListener(preDrawListener)
                override fun onViewDetachedFromWindow(v: View) = v.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
            })
            // This cell never shows the privacy indicator.
            findViewById<PrivacyIndicator>(R.id.privacy_indicator).visibility = View.GONE
            findViewById<TextView>(R.id.user_name).typeface = ResourcesCompat.getFont(context, R.font.user_name)
            // Visibility is fixed here once per inflation, and render later fills only the section
            // that matches the same mode. Any other mode keeps the layout's defaults.
            when (data.mode) {
                InfoSection.USER_INFO -> {
                    findViewById<View>(R.id.user_info).visibility = View.VISIBLE
                    findViewById<BookCell>(R.id.book_cell).visibility = View.GONE

                    findViewById<ImageButton>(R.id.user_menu_button)
                            .visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.form_menu_button)
                            .visibility = View.GONE
                }
                InfoSection.FORM_INFO -> {
                    findViewById<BookCell>(R.id.book_cell).visibility = View.VISIBLE
                    findViewById<View>(R.id.user_info).visibility = View.GONE

                    findViewById<ImageButton>(R.id.user_menu_button)
                            .visibility = View.GONE
                    findViewById<ImageButton>(R.id.form_menu_button)
                            .visibility = View.VISIBLE
                }
                else -> {/* NOP */}
            }
        }
    }

    /**
     * The views are reset before the base class unbinds.
     */
    override fun unbind(view: View) {
        clearViews(view)
        super.unbind(view)
    }
    
    override fun render(props: Props, prevProps: Props?, view: View) {

        // With no review in the state, the cell is emptied and nothing else is rendered, including
        // the book fetch.
        val review =
                props.review ?: run {
                    clearViews(view)
                    return
                }
        // The fetch is dispatched on every render while the book is absent, not just the first
        // time.
        if (props.book == null) {
            store.dispatch(BooksRequests.Fetch(
                    bookId = review.bookId
            ))
        }

        with(view) {
            // Runs on the first render, when prevProps is null, and again whenever the review
            // differs from the previous one.
            if (prevProps?.review != review) {
                findViewById<GarviraTextView>(R.id.review_title).visibility =
                        if (review.title == null)
                            View.GONE
                        else
                            View.VISIBLE
                findViewById<GarviraTextView>(R.id.review_title).text = review.title

                findViewById<GarviraTextView>(R.id.review_content).visibility =
                        if (review.content == null)
                            View.GONE
                        else
                            View.VISIBLE
                // Only text content is written, after passing through AuthorFormatter. Null
                // content also hides the expand button, and audio or unknown content leaves the
                // content view as it was.
                when (val content = review.content) {
                    null -> findViewById<MaterialButton>(R.id.expand_button).visibility = View.GONE
                    is UserContent.Text -> findViewById<GarviraTextView>(R.id.review_content).text =
                            AuthorFormatter.format(content.value, context)
                    is UserContent.Audio -> {/* NOP */}
                    is UserContent.Unknown -> {/* NOP */}
                }

                findViewById<RatingBar>(R.id.rating_bar).rating = review.rating
                
                // Reactions are hidden first and shown only when non-empty. joinToString("") joins
                // them with no separator, so ["a", "b"] becomes "ab".
                findViewById<GarviraTextView>(R.id.reactions).visibility = View.GONE
                if (!review.reactions.isNullOrEmpty()) {
                    findViewById<GarviraTextView>(R.id.reactions).visibility = View.VISIBLE
                    findViewById<GarviraTextView>(R.id.reactions).text = review.reactions.joinToString("")
                }
            }
            
            when (data.mode) {
                InfoSection.USER_INFO -> {
                    // Only the author section is redrawn here, and only when the user changed. The
                    // menu listener therefore keeps the review and props from the render that set
                    // it.
                    if (prevProps?.user != props.user) {
                        // This return leaves the whole render, not just this branch; a user
                        // without an image still gets a name and a menu listener.
                        val user = props.user ?: return
                        val image = user.image
                        // The avatar URL asks for an image whose smallest side is avatar_size in
                        // pixels. Without an image the avatar is left as it was.
                        if (image != null) AppHolder.imageLoader
                                .load(ImageUrls
                                        .withSmallestSide(image, resources.getDimensionPixelSize(R.dimen.avatar_size))
                                ).into(findViewById<CircleImageView>(R.id.user_avatar))
                        findViewById<TextView>(R.id.user_name).text = user.name.toString()
                        // A review with no published time gets a null, empty label.
                        findViewById<TextView>(R.id.published_date)
                                .text = review.published?.elapsedTimeString
                        findViewById<ImageButton>(R.id.user_menu_button).setOnClickListener {
                            onUserMenuClick(review, props, clicked = it)
                        }
                    }
                }

                InfoSection.FORM_INFO -> {
                    if (prevProps?.book != props.book) {
                        // Missing book or no available form ends the render without binding
                        // BookCell or the form menu listener.
                        val book = props.book ?: return
                        val formId = book.forms?.firstFormAvailable ?: return
                        // The embedded cell shares this model's lifecycle owner and shows the
                        // chosen form.
                        findViewById<BookCell>(R.id.book_cell).bind(
                                owner = owner,
                                data = BookCell.CellData.Form(formId = formId)
                        )
                        // The listener captures this render's review and formId for the popup's
                        // edit action.
                        findViewById<ImageButton>(R.id.form_menu_button).setOnClickListener {
                            onFormMenuClick(review, formId, props, clicked = it)
                        }
                    }
                }

                else -> {/* NOP */}
            }
        }
    }
}
