/*
 * Shows a paged list of reviews for one book, with a header for writing or editing a review and a
 * footer with a loading row. The fragment reads the book id from its arguments and connects to the
 * store in onCreate. Each AppState is mapped into Props and assigned to one lazily created
 * controller, and that assignment forces a model rebuild. onStart dispatches a fetch of the book's
 * reviews every time the fragment starts. While the UI is offline, header and footer are skipped
 * and the models passed to addModels are replaced by one retry placeholder.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.core.AppComponent
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.ActionLabel
import com.garvira.android.components.EmptyDataSourcePlaceholder.ButtonData
import com.garvira.android.components.EmptyDataSourcePlaceholder.Data as EmptyPlaceholderData
import com.garvira.android.components.EmptyDataSourcePlaceholder.EmptyPlaceholderModel
import com.garvira.android.components.InfoSection
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.PrimaryButtonCell
import com.garvira.android.components.ReviewCell
import com.garvira.android.components.ReviewData
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getBookId
import com.garvira.android.extensions.openBookReview
import com.garvira.android.extensions.setBookId
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.User
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedDataSourceFactory

class BookReviewsFragment : EpoxyFragment() {

    /**
     * Everything defaults to unknown: totalItemCount stays null until the store holds a count for
     * this book, and the header and footer treat null as not loaded yet.
     */
    data class Props(
        val totalItemCount: Int? = null,
        val book: Book? = null,
        val currentUser: User? = null,
        val isOffline: Boolean = false,
    )

    class EpoxyController(
        owner: LifecycleOwner,
        private val bookId: String,
    ) : BasePagedEpoxyController<String>(owner), AppComponent {

        /**
         * The setter has no equality check, so every assignment from the store's render callback
         * forces a full rebuild, even when nothing changed.
         */
        var props: Props = Props()
            set(value) {
                field = value
                requestForcedModelBuild()
            }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> {
            return DataSources.bookReviews(owner, bookId)
        }

        override fun buildItemModel(
            currentPosition: Int,
            item: String?,
        ): EpoxyModel<*> {
            // A null item id throws, and an empty id gives a blank ReviewCell. For a real id the
            // second ReviewData argument is false only on the last row: with totalItemCount 5,
            // position 4 gets false and positions 0 to 3 get true. With a null count the
            // comparison is against -1, so every row gets true.
            return when {
                item == null -> throw IllegalStateException()
                item.isEmpty() -> ReviewCell(owner, ReviewData()).apply {
                    // The position is part of the id, so several placeholder rows on screen still
                    // get distinct ids.
                    id("Placeholder", currentPosition.toLong())
                }
                else -> ReviewCell(
                    owner,
                    ReviewData(
                        item,
                        currentPosition != (props.totalItemCount ?: 0) - 1,
                        InfoSection.USER_INFO
                    )
                )
            }
        }

        override fun addHeaderModels(currentPosition: Int) {
            super.addHeaderModels(currentPosition)

            // No header while offline or while the review count is still unknown.
            if (props.isOffline) return
            val reviewCount = props.totalItemCount ?: return

            // With zero reviews the header is an empty-state placeholder with a write-review
            // button. Otherwise a review button is added and the divider spacer below it becomes
            // separatorModel.
            val separatorModel = if (reviewCount == 0) {
                EmptyPlaceholderModel(
                    EmptyPlaceholderData(
                        titleResId = R.string.no_reviews,
                        subtitleResId = R.string.be_the_first_reviewer,
                        imageResId = R.drawable.placeholder_empty_book_search,
                        button1 = ButtonData(
                            textResId = R.string.write_a_review
                        ).apply {
                            // The tap does nothing until props hold both the book id and a first
                            // available form.
                            listener = { context ->
                                val formId = props.book?.forms?.firstFormAvailable
                                val bookId = props.book?.id
                                if (formId != null && bookId != null) {
                                    context.openBookReview(bookId, formId)
                                }
                            }
                        }
                    )
                )
            } else {
                // A non-null rating from the current user switches the label from rate-and-review
                // to edit-review.
                val userRatedBook = props.book?.me?.rating != null

                val postReviewResId =
                    if (userRatedBook) R.string.button_edit_review
                    else R.string.button_rate_and_review
                // The key includes the label resource id, so switching labels produces a model
                // with a new id rather than updating the old one.
                PrimaryButtonCell(
                    key = "PostReview$postReviewResId",
                    ActionLabel(
                        labelTextResId = postReviewResId,
                        onClick = { context ->
                            if (props.currentUser == null) {
                                // A user who is not logged in gets a login request instead of the
                                // review form.
                                store.dispatch(
                                    AuthActions.RequestLogin()
                                )
                            } else {
                                val formId = props.book?.forms?.firstFormAvailable
                                val bookId = props.book?.id

                                if (formId != null && bookId != null) {
                                    context.openBookReview(bookId, formId)
                                }
                            }
                        },
                        marginTopDp = 12.0f,
                        marginBottomDp = 12.0f
                    )
                ).addTo(this)

                SpacerModel("PostReviewSeparator", 8.0f, backgroundResId = R.color.garvira_divider)
            }

            // Whichever branch ran, its model goes last in the header: the placeholder, or the
            // divider after the button.
            separatorModel.addTo(this)
        }

        override fun addFooterModels(currentPosition: Int) {
            if (props.isOffline) return

            // The loading row shows while the count is unknown or while the position is below the
            // count. With a count of 20, position 19 still shows it and position 20 does not.
            if (props.totalItemCount == null || currentPosition < props.totalItemCount!!) {
                SpacerModel("LoadSpacer", 8.0f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }

            // Added whenever online, whether or not the loading row was shown.
            SpacerModel("FooterSpacer", 16.0f).addTo(this)

            super.addFooterModels(currentPosition)
        }

        override fun addModels(models: List<EpoxyModel<*>>) {
            val finalModels = when {
                // Offline, whatever models were passed in are replaced by one connection
                // placeholder.
                props.isOffline -> listOf(
                    EmptyPlaceholderModel(
                        EmptyPlaceholderData(
                            titleResId = R.string.connect_to_load_reviews_title,
                            subtitleResId = R.string.connect_to_load_reviews_description,
                            imageResId = R.drawable.placeholder_connection,
                            button1 = ButtonData(
                                textResId = R.string.retry
                            ).apply {
                                // Retry dispatches the fetch only when the current user has an id;
                                // otherwise the tap does nothing.
                                listener = {
                                    if (props.currentUser?.id != null) {
                                        store.dispatch(
                                            BooksRequests.FetchReviewsForBook(
                                                bookId = bookId
                                            )
                                        )
                                    }
                                }
                            }
                        )
                    )
                )
                else -> models
            }

            super.addModels(finalModels)
        }
    }

    companion object {
        /**
         * The book id goes into the arguments here, and getBookIdArgument throws if it is missing.
         */
        fun newInstance(bookId: String): BookReviewsFragment {
            val bookReviewsFragment = BookReviewsFragment()

            val args = Bundle()
            args.setBookId(bookId)

            bookReviewsFragment.arguments = args

            return bookReviewsFragment
        }
    }

    override fun getRecyclerView(): RecyclerView? = view?.findViewById(R.id.recyclerView)

    /**
     * Lazy, so createEpoxyController and the render callback share one instance; it is built on
     * first use, by which point the arguments must be set.
     */
    private val controller: EpoxyController by lazy {
        EpoxyController(this, getBookIdArgument())
    }

    private fun getBookIdArgument(): String = arguments?.getBookId() ?: throw IllegalStateException()

    /**
     * Both the review count and the book are looked up by the id from the arguments, so either can
     * be null until the store has loaded them.
     */
    private fun mapProps(state: AppState): Props =
        Props(
            totalItemCount = state.books.reviewCounts[getBookIdArgument()],
            book = state.books.books[getBookIdArgument()],
            currentUser = state.currentUser,
            isOffline = state.ui.isOffline
        )

    override fun createEpoxyController(): EpoxyController = controller

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        store.connect(
            this,
            mapStateToProps = ::mapProps,
            render = { newProps, _ ->
                createEpoxyController().props = newProps
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_recycler_view, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The fetch runs on every start, so returning to the screen reloads the reviews.
     */
    override fun onStart() {
        super.onStart()

        store.dispatch(
            BooksRequests.FetchReviewsForBook(
                bookId = getBookIdArgument()
            )
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The linear layout manager is set on the RecyclerView from the fragment's inflated
        // layout.
        view.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            UnpredictiveLinearLayoutManager(
                view.context
            )
    }
}
