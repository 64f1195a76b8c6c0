/*
 * Shows a user's book library as a scrolling list of shelf counts, a recently read strip, custom
 * shelves and reading-activity shelves, with a button for creating a shelf. The fragment reads the
 * user id from its arguments, maps store state to decide whether that button shows, and dispatches
 * shelf fetch requests on every resume. A nested Epoxy controller derives its own props from the
 * same store state for that user and rebuilds the list models from them, so the fetched results
 * reach the list only through state. The controller is created lazily, its state is saved and
 * restored through the fragment's instance-state callbacks, and its adapter is attached once the
 * view state is restored.
 */
package com.garvira.android.features.books.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import app.core.AppConfig
import app.core.PrivacyLevel
import com.garvira.android.components.BookStripCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.FormData
import com.garvira.android.components.NavCellView
import com.garvira.android.components.ResumeReadingSource
import com.garvira.android.components.ResumeReadingWidget
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.ShelfCell
import com.garvira.android.components.SpacerModel
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.getUserId
import com.garvira.android.extensions.hideOnScroll
import com.garvira.android.extensions.openBookstoreTarget
import com.garvira.android.extensions.openShelf
import com.garvira.android.extensions.setUserId
import com.garvira.android.features.shelves.CreateShelfDialogFragment
import com.garvira.android.features.shelves.CustomUserShelvesDialogFragment
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.Shelf
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import java.util.Locale

class UserBooksFragment : StoreFragment<UserBooksFragment.Props>() {

    companion object {
        /**
         * Stores the user id in the arguments bundle, where requireFragmentUserId reads it back,
         * so the id survives fragment re-creation.
         */
        fun newInstance(userId: String): UserBooksFragment {
            val fragment = UserBooksFragment()
            val args = Bundle()
            args.setUserId(userId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Built on first use, which happens in onSaveInstanceState or onViewStateRestored, and then
     * reused for the fragment's lifetime. It receives the fragment as its lifecycle owner and the
     * user id taken from the arguments.
     */
    private val controller by lazy {
        val controller = EpoxyController(this, requireFragmentUserId())
        // The shelf picker reports a shelf id, and the shelf opens only if the fragment still has
        // a context at that moment; otherwise the selection is dropped.
        controller.onSeeAllShelvesClicked = {
            CustomUserShelvesDialogFragment.newInstance(
                userId = controller.userId,
                onShelfSelected = { shelfId ->
                    context?.let { it.openShelf(controller.userId, shelfId = shelfId) }
                }
            ).show(parentFragmentManager, null)
        }
        controller
    }

    /**
     * Throws when there are no arguments or no user id in them, so every caller relies on the
     * fragment having been built through newInstance.
     */
    private fun requireFragmentUserId(): String = arguments?.getUserId() ?: throw IllegalStateException()

    private fun onFabClicked(view: View) {
        CreateShelfDialogFragment.newInstance().show(parentFragmentManager, null)
    }

    data class Props(
        val isCurrentUser: Boolean,
        val isOffline: Boolean
    )

    /**
     * isCurrentUser compares the viewed user with the signed-in id in state, so it is false when
     * the two differ or when no one is signed in under that id.
     */
    override fun mapStateToProps(state: AppState) =
        Props(
            isCurrentUser = requireFragmentUserId() == state.auth.id,
            isOffline = state.ui.isOffline
        )

    override fun render(props: Props, prevProps: Props?) {
        /**
         * The view is looked up again on each render, so render must only run while the fragment's
         * view exists.
         */
        val fab = requireView().findViewById<ExtendedFloatingActionButton>(R.id.fab)
        /**
         * The create-shelf button is shown only for the signed-in user's own library while online;
         * in every other case it is GONE and takes up no space.
         */
        fab.visibility = if (props.isCurrentUser && !props.isOffline) View.VISIBLE else View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_user_books, container, false)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the counts and lists are refreshed each time the screen returns
        // to the foreground, not only on first display.
        store.dispatch(
            ShelvesRequests.FetchSlugShelfFormsRequest.build(
                userId = requireFragmentUserId(),
                slug = Shelf.Slug.LAST_READ,
                limit = 10
            )
        )
        // The limit of 5 here matches the take(5) and hasMoreThan(5) used in the controller's
        // props.
        store.dispatch(
            ShelvesRequests.FetchLastModifiedShelves(
                userId = requireFragmentUserId(),
                limit = 5
            )
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Hands the bundle to the controller so its state can be read back in onViewStateRestored.
        controller.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // The layout manager is set here, but the adapter is attached later in
        // onViewStateRestored.
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context)

        val fab = view.findViewById<ExtendedFloatingActionButton>(R.id.fab)
        // The same recycler view found above is looked up a second time and passed in, so the
        // button reacts to this list's scrolling.
        fab.hideOnScroll(view.findViewById<RecyclerView>(R.id.recycler_view))

        fab.setOnClickListener(::onFabClicked)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // The controller's saved state is restored before its adapter is attached to the new
        // recycler view. Because this runs for every new view, each recreated view gets the
        // controller's existing adapter.
        controller.onRestoreInstanceState(savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = controller.adapter
    }

    /**
     * Holds the user id the list is built for and passes the owner both to its base class and to
     * the models that need a lifecycle, such as the resume-reading widget, the book strip and the
     * shelf cells.
     */
    private class EpoxyController(
        owner: LifecycleOwner,
        val userId: String
    ) : BaseConnectedEpoxyController<EpoxyController.Props>(owner) {

        /**
         * A stateless singleton used as a click listener. It reads the store slug from resources
         * only when it is clicked, using the context it is given.
         */
        private object ShowFrenchClassicsStore : (Context) -> Unit {
            override fun invoke(context: Context) {
                context.openBookstoreTarget(BookstoreTarget.StoreSlug(context.getString(R.string.french_classics_store_slug)))
            }
        }

        private object ShowEnglishClassicsStore : (Context) -> Unit {
            override fun invoke(context: Context) {
                context.openBookstoreTarget(BookstoreTarget.StoreSlug(context.getString(R.string.english_classics_store_slug)))
            }
        }

        private data class Props(
            val slugShelfCounts: Map<Shelf.Slug, Int>,
            val lastModifiedShelfIds: List<String>?,
            val hasMoreCustomShelves: Boolean?,
            val isCurrentUser: Boolean,
            val isOffline: Boolean
        ) {
            companion object {
                /**
                 * Example: if the user's slug entry holds totals ALL=12, READ=0 and READING with
                 * no total, the slug counts become ALL=12 and READ=0, and READING is left out. A
                 * user with no entry at all gets an empty map, and the shelf id list and the more
                 * flag are both null.
                 */
                fun fromState(state: AppState, userId: String) =
                    Props(
                        slugShelfCounts = state.shelves.slugUserShelves[userId]
                            ?.mapValues { it.value.totalCount?.value }
                            ?.filterNonNullValues()
                            .orEmpty(),
                        lastModifiedShelfIds = state.shelves.lastModifiedShelves[userId]?.items?.take(5),
                        hasMoreCustomShelves = state.shelves.lastModifiedShelves[userId]?.totalCount?.hasMoreThan(5),
                        isCurrentUser = userId == state.auth.id,
                        isOffline = state.ui.isOffline
                    )
            }
        }

        /**
         * Assigned by the fragment when the controller is created. While it is null, the see-all
         * action does nothing.
         */
        var onSeeAllShelvesClicked: (() -> Unit)? = null

        override fun mapStateToProps(state: AppState) = Props.fromState(state, userId)

        override fun buildModels() {
            val props = this.props

            // Always the first model, even in the offline branch, so the list never starts with no
            // models.
            SpacerModel(
                key = "__PositionAnchor__",
                heightDp = 1.0f
            ).addTo(this)

            // Offline on one's own library shows only the resume-reading widget and an offline
            // notice. An offline view of another user's library falls through to the normal branch
            // below.
            if (props.isOffline && props.isCurrentUser) {
                ResumeReadingWidget.EpoxyModel(owner).addTo(this)
                EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                    data = EmptyDataSourcePlaceholder.Data(
                        titleResId = R.string.you_are_currently_offline,
                        subtitleResId = R.string.the_following_shelf_content_is_available_offline,
                        imageResId = R.drawable.il_you_are_offline
                    )
                ).addTo(this)
            } else {
                // all() is true for an empty map, so the isNotEmpty check keeps the placeholder
                // hidden until at least one count is in state. Example: counts ALL=0 and READ=0
                // with no custom shelves shows the placeholder, while ALL=0 and READ=2 does not.
                if (props.slugShelfCounts.isNotEmpty() && props.slugShelfCounts.values.all { it < 1 }) {
                    if (props.lastModifiedShelfIds.isNullOrEmpty()) {
                        EmptyDataSourcePlaceholder.EmptyPlaceholderModel(
                            data = EmptyDataSourcePlaceholder.Data(
                                titleResId = R.string.no_books_found,
                                subtitleResId = if (props.isCurrentUser) {
                                    R.string.shelve_books_to_find_them_here
                                } else {
                                    R.string.this_user_does_not_have_any_books_on_their_shelves
                                },
                                imageResId = R.drawable.il_no_books
                            )
                        ).addTo(this)
                    }
                }

                // Last read books strip
                if (props.isCurrentUser && props.slugShelfCounts[Shelf.Slug.LAST_READ] ?: 0 >= 1) {
                    // A missing LAST_READ count is treated as 0, so the strip and its two spacers
                    // appear only for the user's own library with at least one recently read book.
                    SpacerModel(
                        key = "LastReadHeaderSpacer",
                        heightDp = 16f
                    ).addTo(this)

                    BookStripCell(
                        lifecycleOwner = owner, data = FormData(
                            source = ResumeReadingSource.ShelfSlug(
                                userId = userId,
                                shelfSlug = Shelf.Slug.LAST_READ
                            )
                        )
                    ).addTo(this)

                    SpacerModel(
                        key = "LastReadFooterSpacer",
                        heightDp = 16f
                    ).addTo(this)
                }

                // All books
                if (props.isCurrentUser && props.slugShelfCounts[Shelf.Slug.ALL] ?: 0 >= 1) {
                    // The key is present here because the condition above required a count of at
                    // least one.
                    val membersCount = props.slugShelfCounts[Shelf.Slug.ALL]!!

                    NavCellView.NavCellItem(
                        data = NavCellView.Data(
                            titleResId = Shelf.Slug.ALL.titleResId,
                            label = membersCount.toString()
                        )
                    ).apply {
                        setClickListener { context ->
                            context.openShelf(userId, slug = Shelf.Slug.ALL)
                        }
                    }.addTo(this)
                }

                // Common shelves
                val commonShelves = listOf(
                    Shelf.Slug.WANTS_TO_READ,
                    Shelf.Slug.READING,
                    Shelf.Slug.READ
                )
                // Slugs missing from the counts are skipped entirely. A slug with a count of 0 is
                // still listed on one's own library but hidden for other users.
                commonShelves.forEach { shelfSlug ->
                    val membersCount = props.slugShelfCounts[shelfSlug] ?: return@forEach

                    if (membersCount >= 1 || props.isCurrentUser) {
                        // Slugs without a library item status fall back to an icon id of 0.
                        NavCellView.NavCellItem(
                            data = NavCellView.Data(
                                startIconResId = shelfSlug.libraryItemStatus?.iconResId ?: 0,
                                titleResId = shelfSlug.titleResId,
                                label = membersCount.toString()
                            )
                        ).apply {
                            setClickListener { context ->
                                context.openShelf(userId, slug = shelfSlug)
                            }
                        }.addTo(this)
                    }
                }

                // The school section appears only on one's own library and only when the app is
                // configured for the education product.
                if (
                    props.isCurrentUser &&
                    AppConfig.educationProduct == PrivacyLevel.EDUCATION
                ) {
                    SpacerModel(
                        key = "SchoolShelfSectionSpacer",
                        heightDp = 8f,
                        backgroundResId = R.color.section_spacer,
                        marginTopDp = 8f,
                        marginBottomDp = 8f
                    ).addTo(this)

                    val sectionData = SectionMedium.Data(
                        titleResId = R.string.your_school
                    )
                    SectionMedium.SectionMediumModel(sectionData).addTo(this)

                    val englishClassicsItem = NavCellView.NavCellItem(
                        data = NavCellView.Data(
                            titleResId = R.string.english_classics
                        )
                    ).apply {
                        setClickListener(ShowEnglishClassicsStore)
                    }

                    // Both items are built before being added so that their order can be chosen by
                    // language: French first when the device language is "fr", and English first
                    // for every other language.
                    val frenchClassicsItem = NavCellView.NavCellItem(
                        data = NavCellView.Data(
                            titleResId = R.string.french_classics
                        )
                    ).apply {
                        setClickListener(ShowFrenchClassicsStore)
                    }

                    // The classics of the device language come first
                    when (Locale.getDefault().language) {
                        "fr" -> {
                            frenchClassicsItem.addTo(this)
                            englishClassicsItem.addTo(this)
                        }
                        "en" -> {
                            englishClassicsItem.addTo(this)
                            frenchClassicsItem.addTo(this)
                        }
                        else -> {
                            englishClassicsItem.addTo(this)
                            frenchClassicsItem.addTo(this)
                        }
                    }

                    NavCellView.NavCellItem(
                        data = NavCellView.Data(
                            titleResId = Shelf.Slug.COURSES_BOOKS.titleResId
                        )
                    ).apply {
                        setClickListener { context ->
                            context.openShelf(
                                userId,
                                Shelf.Slug.COURSES_BOOKS
                            )
                        }
                    }.addTo(this)
                }

                // Our shelves
                if (!props.lastModifiedShelfIds.isNullOrEmpty()) {
                    // The whole section, spacer included, is skipped when the user has no
                    // last-modified shelves or when none have been loaded yet.
                    SpacerModel(
                        key = "ShelvesSectionSpacer",
                        heightDp = 8f,
                        backgroundResId = R.color.section_spacer,
                        marginTopDp = 8f,
                        marginBottomDp = 8f
                    ).addTo(this)

                    val sectionData = SectionMedium.Data(
                        titleResId = if (props.isCurrentUser) {
                            R.string.your_shelves
                        } else {
                            R.string.have_shelves
                        },
                        moreButtonTitleResId = if (props.hasMoreCustomShelves == true) {
                            R.string.see_all_shelves_title
                        } else {
                            0
                        }
                    )
                    // A null flag counts as false, so the more button title and its action are set
                    // only when the total is known to exceed five.
                    if (props.hasMoreCustomShelves == true) {
                        sectionData.action = { onSeeAllShelvesClicked?.invoke() }
                    }
                    SectionMedium.SectionMediumModel(sectionData).addTo(this)

                    // At most five ids reach this loop because of take(5) in the props. Each id
                    // becomes its own shelf cell, and the cell takes care of showing that shelf.
                    for (shelfId in props.lastModifiedShelfIds) {
                        ShelfCell.ShelfCellView(
                            owner,
                            ShelfCell.Data(
                                ShelfCell.Source.ShelfId(shelfId),
                                false
                            )
                        ).addTo(this)
                    }
                }

                // Stats shelves
                val statsShelves = Shelf.autoShelfSlugs

                // Makes sure the reading-activity spacer and header are added only once, just
                // before the first auto shelf that is shown, and not at all if no auto shelf
                // qualifies.
                var isFirstAutoShelf = true
                for (shelfSlug in statsShelves) {
                    // Follows the same rules as the common shelves. Example: for another user with
                    // counts A=0 and B=3, A is skipped and the header appears directly above B.
                    val membersCount = props.slugShelfCounts[shelfSlug] ?: continue

                    if (membersCount >= 1 || props.isCurrentUser) {
                        if (isFirstAutoShelf) {
                            SpacerModel(
                                key = "ReadingActivitySectionSpacer",
                                heightDp = 8f,
                                backgroundResId = R.color.section_spacer,
                                marginTopDp = 8f,
                                marginBottomDp = 8f
                            ).addTo(this)

                            val sectionData = SectionMedium.Data(
                                titleResId = R.string.reading_activity
                            )
                            SectionMedium.SectionMediumModel(sectionData).addTo(this)
                            isFirstAutoShelf = false

                        }
                        NavCellView.NavCellItem(
                            data = NavCellView.Data(
                                titleResId = shelfSlug.titleResId,
                                label = membersCount.toString()
                            )
                        ).apply {
                            setClickListener { context ->
                                context.openShelf(userId, slug = shelfSlug)
                            }
                        }.addTo(this)
                    }
                }

                // Closes the online branch with a fixed bottom spacer; the offline branch above
                // ends without it.
                SpacerModel(
                    key = "FooterSpacer",
                    heightDp = 8f
                ).addTo(this)
            }
        }
    }
}
