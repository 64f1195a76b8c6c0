/*
 * Lists a user's reviews as a paged Epoxy list whose header and footer follow the review count
 * held in the store. In onCreate the fragment maps AppState to Props, namely the review count and
 * the current user. Each Props update goes to the nested EpoxyController, whose setter forces a
 * model rebuild. The controller pages review ids from DataSources.userCredits and picks the header
 * models by count. It shows a footer loader while more items are expected. onStart dispatches
 * FetchReviews on each start.
 */
package com.garvira.android.features.user.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.ActionLabel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.InfoSection
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.PrimaryButtonCell
import com.garvira.android.components.ReviewCell
import com.garvira.android.components.ReviewData
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.openShelf
import com.garvira.android.extensions.setUserId
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Shelf
import com.garvira.android.models.User
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.DataSources
import com.garvira.android.ui.base.EpoxyFragment
import com.garvira.android.ui.base.PagedSourceFactory
import kotlinx.android.synthetic.main.fragment_recycler_view.view.recyclerView

class TabReviewsFragment : EpoxyFragment() {

    companion object Factory {
        fun newInstance(userId: String) = TabReviewsFragment().apply {
            arguments = Bundle().apply { setUserId(userId) }
        }
    }

    private val userId: String
        get() = arguments?.getUserId() ?: throw IllegalStateException()

    /**
     * totalItemCount stays null until users.reviewsCounts has an entry for this userId. The
     * controller treats null as still loading.
     */
    private fun AppState.mapState(): Props {
        return Props(
            totalItemCount = users.reviewsCounts[userId],
            currentUser = currentUser)
    }

    data class Props(
        val totalItemCount: Int? = null,
        val currentUser: User? = null
    )

    class EpoxyController(owner: LifecycleOwner, private val userId: String) :
        BasePagedEpoxyController<String>(owner) {

        /**
         * Assigned from the store callback. Every assignment forces a model build, so the header
         * and footer follow the latest count and user.
         */
        var props: Props = Props()
            set(value) {
                field = value
                requestForcedModelBuild()
            }

        override fun buildDataSourceFactory(): PagedSourceFactory<String> {
            return DataSources.userCredits(owner, userId)
        }

        override fun addHeaderModels(position: Int) {
            super.addHeaderModels(position)
            // This fixed-id 1.0f spacer is always the first header model, ahead of any models that
            // depend on the count.
            SpacerModel("__PositionAnchor__", 1.0f).addTo(this)

            when (props.totalItemCount) {
                0 -> {
                    // For a count of 0 there are three cases. On the user's own profile, a STUDENT
                    // account gets the kids text. Any other or unknown account type on the own
                    // profile gets the adults text. Another user's profile gets the generic empty
                    // text.
                    val message = when (props.currentUser?.id) {
                        userId -> when (props.currentUser?.accountType) {
                            AccountType.STUDENT -> R.string.myprofile_tab_ratings_kids_text0
                            else -> R.string.myprofile_tab_ratings_adults_text0
                        }
                        else -> R.string.user_tab_ratings_empty_text0
                    }

                    EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                        EmptyDataSourcePlaceholder.Data(titleResId = R.string.user_tab_ratings_empty_title,
                            subtitleResId = message,
                            imageResId = R.drawable.sticker_5,
                            button1 = when (props.currentUser?.id) {
                                // The action button is built only when currentUser.id equals
                                // userId. It opens that user's TO_RATE shelf, and in every other
                                // case button1 is null.
                                userId -> EmptyDataSourcePlaceholder.ButtonData(R.string.myprofile_tab_ratings_action).apply {
                                    listener = { context ->
                                        context.openShelf(props.currentUser?.id, Shelf.Slug.TO_RATE)
                                    }
                                }
                                else -> null
                            }
                        )
                    ).addTo(this)
                }
                null -> {
                    // Loading
                }
                else -> {
                    // With a nonzero count, only the profile's owner sees the post-rating button
                    // and the 8dp separator below it.
                    if (props.currentUser?.id == userId) {
                        PrimaryButtonCell(
                            "PostReview",
                            ActionLabel(
                                labelTextResId = R.string.new_questions_post_rating_button,
                                onClick = { context ->
                                    context.openShelf(props.currentUser?.id, Shelf.Slug.TO_RATE)
                                },
                                marginTopDp = 12.0f,
                                marginBottomDp = 12.0f)).addTo(this)
                        SpacerModel("PostReviewSeparator",
                            heightDp = 8.0f,
                            backgroundResId = R.color.background_soft).addTo(this)
                    }

                }
            }
        }

        override fun addFooterModels(position: Int) {
            // The loader shows while the count is unknown or position is below the count. For
            // example, with a count of 12, position 10 shows it and position 12 does not.
            if (props.totalItemCount == null || position < props.totalItemCount!!) {
                SpacerModel("LoadSpacer", 8.0f).addTo(this)
                LoadingCell("LoadIndicator").addTo(this)
            }

            // The footer spacer is added in every case, after any loader and before the base
            // class's footer models.
            SpacerModel("FooterSpacer", 16.0f).addTo(this)
            super.addFooterModels(position)
        }

        /**
         * showSeparator is false only on the last row. With a count of 3, position 2 equals 3 - 1
         * and gets no separator. With no count the comparison is against -1, so every non-negative
         * position gets one.
         */
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            return when {
                // A null item throws IllegalStateException. An empty string gives a blank
                // ReviewCell whose id pairs "Placeholder" with the position, so each placeholder
                // keeps a distinct id.
                item == null -> throw IllegalStateException()
                item == "" -> ReviewCell(owner, ReviewData()).apply {
                    id("Placeholder", currentPosition.toLong())
                }
                else -> ReviewCell(owner,
                    ReviewData(
                        reviewId = item,
                        showSeparator = currentPosition != (props.totalItemCount
                            ?: 0) - 1,
                        mode = InfoSection.FORM_INFO)
                )
            }
        }
    }

    // EpoxyFragment

    private val controller by lazy { EpoxyController(this, userId) }

    override fun createEpoxyController(): EpoxyController {
        return controller
    }

    override fun getRecyclerView(): RecyclerView? =
        view?.recyclerView

    // Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Connected in onCreate, before any view exists. The callback writes to the lazy
        // controller, so props can be set before onViewCreated runs.
        store.connect(this, { it.mapState() }, { props, _ -> createEpoxyController().props = props })
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_recycler_view, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Dispatched on every start, so coming back to the tab requests the reviews again.
        store.dispatch(UserRequests.FetchReviews(userId))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.recyclerView.context)
    }
}
