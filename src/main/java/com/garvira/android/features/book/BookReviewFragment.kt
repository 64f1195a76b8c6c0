/*
 * Lets the user write, update or delete their own review of a book: a rating, a title, a text and
 * reactions. On start it requests the user's existing review, and the store connection turns app
 * state into Props. bindProps fills the form once per view, keeps the review id and wires the
 * delete button. Submitting checks that there is a rating and a title or text, posts the review
 * with any stored id, and navigates back.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.garvira.android.R
import com.garvira.android.components.ReactionStrip
import com.garvira.android.components.TextInputSmall
import com.garvira.android.extensions.getBookId
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Review
import com.garvira.android.models.UserContent
import com.garvira.android.ui.base.BaseFragment

class BookReviewFragment : BaseFragment() {

    /**
     * Created in onViewCreated and terminated in onDestroyView, so it is null whenever no view
     * exists.
     */
    private var subscription: StoreConnection? = null
    /**
     * Set from the bound review on each bind and passed to PostReview. It stays null for a new
     * review, and it is not cleared when the view is destroyed.
     */
    private var reviewId: String? = null
    /**
     * Guards bindProps so stored values overwrite the inputs only once per view. It is reset in
     * onDestroyView so that a recreated view is filled again.
     */
    private var inputsFilled = false
    /**
     * Shared by the reaction strip and submitReview, which reads the reactions collected for this
     * target from the store.
     */
    private val reactionTarget = ReactionTarget.BookReview()
    /**
     * Both ids are read from the fragment arguments on every access and throw
     * IllegalStateException when the arguments or the id are missing.
     */
    private val bookId: String
        get() = arguments?.getBookId() ?: throw IllegalStateException()
    private val formId: String
        get() = arguments?.getFormId() ?: throw IllegalStateException()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_book_review, container, false)

    override fun onDestroyView() {
        subscription?.terminate()
        subscription = null
        inputsFilled = false
        // Unbound before super.onDestroyView while the view can still be found.
        view?.findViewById<ReactionStrip>(R.id.reaction_strip)?.unbind()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment starts, so the user's review is fetched again after
        // returning to the screen.
        store.dispatch(BooksRequests.FetchMineReview(bookId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setToolbarBackNavigation(this)
        view.findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener { handleMenuItem(it) }
        setupInputs()
        // Seeds review reactions with the current user's reactions already stored under bookId.
        // The list is null when none are stored.
        store.dispatch(ReactionsActions.StartCreateReview(
                store.state.reactions.objects[bookId]
                        ?.filter { it.isMine(store.state.auth.id) }))
        // Connected after setupInputs, so the first bindProps finds the inputs already set up.
        subscription = store.connect(
                this,
                { buildProps(it) },
                { props, _ ->  bindProps(props) }
        )
    }

    private fun findMenuItem(): MenuItem? =
            view?.findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_submit)


    private fun setupInputs() {
        requireView().findViewById<TextInputSmall>(R.id.title_input).setup(TextInputSmall.Data(R.string.review_title_hint))
        requireView().findViewById<TextInputSmall>(R.id.content_input).setup(TextInputSmall.Data(R.string.review_content_hint, TextInputSmall.InputType.TEXT_MULTILINE_INFINITE))
        requireView().findViewById<ReactionStrip>(R.id.reaction_strip).run {
            bind(this@BookReviewFragment, ReactionStrip.Data(reactionTarget, false))
        }
    }

    private fun handleMenuItem(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_submit -> {
            submitReview()
            true
        }

        else -> false
    }

    private fun submitReview() {
        // The rating is truncated, so a rating of 0.5 becomes 0 and counts as no rating.
        val rating = requireView().findViewById<RatingBar>(R.id.rating_bar).rating.toInt()

        if (rating == 0) {
            AlertDialog.Builder(requireContext())
                    .setMessage(R.string.review_rating_required)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            return
        }

        // A null input is treated as an empty string.
        val title = requireView().findViewById<TextInputSmall>(R.id.title_input).input ?: ""
        val text = requireView().findViewById<TextInputSmall>(R.id.content_input).input ?: ""

        // A review needs at least a title or a text
        if (title.isBlank() && text.isBlank()) {
            AlertDialog.Builder(requireContext())
                    .setMessage(R.string.review_empty)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            return
        }

        // Null when no reactions are stored for the target. Otherwise each reaction is reduced to
        // its character.
        val characters = reactionTarget.getReactions(store.state)?.map { it.character }
        store.dispatch(BooksRequests.PostReview(bookId, rating, title, text, characters, reviewId))
        // Navigates back right after dispatching, without waiting for the request's result.
        navigateBack()
    }


    /**
     * Runs on every store change while connected. When a review exists its values are written into
     * the inputs once per view, so later store changes keep the user's unsaved edits.
     */
    private fun bindProps(props: Props) {
        // The toolbar title is empty when the form is not yet in the state.
        requireView().findViewById<Toolbar>(R.id.toolbar).title = props.form?.shortTitle?.let {
            getString(R.string.review_toolbar_title, it)
        } ?: ""
        // Shows "update" when a review exists and "publish" otherwise.
        findMenuItem()?.title = getString(props.review?.let { R.string.update } ?: R.string.publish)
        props.review?.let {
            requireView().findViewById<Button>(R.id.delete_button).visibility = View.VISIBLE
            if (!inputsFilled) {
                requireView().findViewById<RatingBar>(R.id.rating_bar).rating = it.rating
                requireView().findViewById<TextInputSmall>(R.id.title_input).input = it.title
                // Only text content is joined into the input. Any other content type yields null
                // for the input.
                requireView().findViewById<TextInputSmall>(R.id.content_input).input = (it.content as? UserContent.Text)?.value?.joinToString(""){ it -> it.text }
                inputsFilled = true
            }
            reviewId = it.id
        }
        // Reassigned on each bind so that the click uses the latest props.
        requireView().findViewById<Button>(R.id.delete_button).setOnClickListener { view ->
            onDeleteClick(props, this, view)
        }
    }

    /**
     * The review is found in two steps: mineReviews maps the book id to a review id, and reviews
     * maps that id to the Review.
     */
    private fun buildProps(state: AppState) = Props(
            userId = state.auth.id,
            form = state.forms.objects[formId],
            review = state.books.mineReviews[bookId]?.let { state.books.reviews[it] }
    )

    private companion object {
        // Does nothing when the review, its id or the user id is missing.
        private fun onDeleteClick(props: Props, fragment: BookReviewFragment, view: View) {
            val review = props.review ?: return
            val reviewId = review.id ?: return
            val userId = props.userId ?: return
            fragment.store.dispatch(
                    FeedbackAction.ShowDeleteReviewConfirmationDialog(
                            fragment.bookId,
                            reviewId,
                            userId,
                            true,
                            true
                    )
            )
        }
    }

    /**
     * The slice of app state the screen renders.
     */
    private data class Props(
            val userId: String?,
            val form: Form?,
            val review: Review?
    )
}
