/*
 * Shows one author's page: a header with name, slug, avatar, stats counter and reaction strip,
 * above tabs whose selection decides which controller drives the shared RecyclerView. The store
 * connection builds Props from AppState for the author id in the arguments and passes them to
 * render, which rebuilds the tabs every time. loadTab keeps one LifecycleCallbacks controller at a
 * time, and the fragment's start, resume, pause and stop callbacks are forwarded to it. onStart
 * also dispatches a fetch for the author, and authorId throws when the arguments lack an id.
 */
package com.garvira.android.features.author

import analytics.authorMetadata
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garvira.android.components.ReactionStrip
import com.garvira.android.extensions.getAuthorId
import com.garvira.android.extensions.getInitialAuthorTab
import com.garvira.android.extensions.selectedTab
import com.garvira.android.extensions.setInitialAuthorTab
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.feed.FeedView
import com.garvira.android.features.author.controllers.AuthorBioController
import com.garvira.android.features.author.controllers.AuthorBooksPresenter
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.BaseFragment
import com.garvira.android.ui.base.LifecycleCallbacks
import com.google.android.material.tabs.TabLayout
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls as ImageUrl
import kotlinx.android.synthetic.main.fragment_author.*
import kotlinx.android.synthetic.main.fragment_author.view.*
import com.garvira.android.R.drawable as Drawables
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

class AuthorFragment : BaseFragment() {

    /**
     * Declaration order gives each tab its ordinal, which setupTabs uses as the tab index to
     * select; label is the fixed English value sent with analytics events, while titleResId is the
     * displayed text.
     */
    enum class TabType(val titleResId: Int) {
        BOOKS(Strings.books),
        ABOUT(Strings.about),
        FEED(Strings.activity),
        ;

        val label get() = when (this) {
            BOOKS -> "Books"
            ABOUT -> "About"
            FEED -> "Activity"
        }
    }

    private data class Props(
        val author: Author?,
        val totalFormsCount: Int?
    ) {
        companion object {
            /**
             * author is null until the store holds this id; totalFormsCount is also null when the
             * forms entry or its total count is missing.
             */
            fun create(state: AppState, authorId: String): Props {
                val author = state.authors.authors[authorId]
                val totalFormsCount = state.authors.authorForms[authorId]?.totalCount?.value
                return Props(
                    author = author,
                    totalFormsCount = totalFormsCount
                )
            }
        }
    }

    /**
     * Holds the controller for the visible tab only; loadTab replaces it and onDestroyView clears
     * it.
     */
    private var controller: LifecycleCallbacks? = null

    private val authorId: String get() = arguments?.getAuthorId() ?: throw IllegalStateException()

    /**
     * Tabs are rebuilt on every call; when the author is missing, the header is blanked and the
     * avatar falls back to the placeholder.
     */
    private fun render(props: Props, oldProps: Props?) {
        val author = props.author
        setupTabs(author)

        if (author == null) {
            toolbar.title = ""
            author_name_label.text = ""
            author_url_slug_label.text = ""
            setImage(authorAvatar, null)
            return
        }

        toolbar.title = author.name
        author_name_label.text = author.name
        author_url_slug_label.text = getString(Strings.author_slug, author.slug)

        // On the first render oldProps is null, so a non-null image always loads; an unchanged
        // image is not reloaded on later renders.
        if (author.image != oldProps?.author?.image) {
            setImage(authorAvatar, author)
        }

        author_stats_view.showCounter(props.totalFormsCount)
        reaction_strip.bind(this, ReactionStrip.Data(ReactionTarget.Author(author.id)))
    }

    private fun setupTabs(author: Author?) {
        // Read before the tabs are removed, otherwise the position is always -1
        val existingSelection = tabs.selectedTabPosition.takeIf { it >= 0 }
        tabs.clearOnTabSelectedListeners()
        tabs.removeAllTabs()

        if (author == null) return

        // Precedence is the tab selected before the rebuild, then the initial tab from the
        // arguments, then BOOKS; for example, a user on ABOUT keeps index 1 when new props arrive.
        val selectionIndex = existingSelection ?: run {
            (arguments?.getInitialAuthorTab())?.ordinal ?: TabType.BOOKS.ordinal
        }

        // Clearing the argument makes the initial tab apply once, so a freshly created view with
        // no prior selection falls back to BOOKS.
        arguments?.let { it.setInitialAuthorTab(null) }

        TabType.values().forEachIndexed { i, tabType ->
            tabs.newTab().apply {
                text = getString(tabType.titleResId)
                tag = tabType
                // Only the tab whose index equals selectionIndex is added as selected.
                tabs.addTab(this,  i == selectionIndex)
            }
        }

        // The listener is attached after the first load, so the initial selection neither loads
        // the tab twice nor logs an analytics event.
        val selectedTabType = tabs.selectedTab()?.tag as TabType
        loadTab(selectedTabType)

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                val tabType = tab.tag as TabType
                eventReporter.logEvent("Show Author Tab", mapOf("tab" to tabType.label) + author.authorMetadata())
                loadTab(tabType)
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Reselecting the current tab scrolls its list back to the top instead of reloading
            // it.
            override fun onTabReselected(tab: TabLayout.Tab) {
                recyclerView.scrollToPosition(0)
            }
        })

    }

    /**
     * The old controller is paused and the RecyclerView's layout manager and adapter are detached
     * before the new controller takes the view, which is then started.
     */
    private fun loadTab(tabType: TabType) {
        controller?.onPause()
        controller = null

        recyclerView.layoutManager = null
        recyclerView.adapter = null

        controller = when (tabType) {
            TabType.BOOKS -> AuthorBooksPresenter(viewLifecycleOwner, authorId, recyclerView)

            TabType.ABOUT -> AuthorBioController(authorId, recyclerView)

            TabType.FEED -> FeedView(
                feedType = FeedType.Author(authorId = authorId),
                owner = viewLifecycleOwner,
                recyclerView = recyclerView
            )
        }

        controller?.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.fragment_author, container, false)
    }

    override fun onPause() {
        controller?.onStop()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        controller?.onResume()
    }

    override fun onStart() {
        super.onStart()
        controller?.onStart()
        // The fetch runs on every start, so returning to the page refreshes the author, and render
        // follows through the store connection.
        store.dispatch(AuthorActions.Fetch(authorId))
    }

    override fun onStop() {
        controller?.onPause()
        super.onStop()
    }

    override fun onDestroyView() {
        // Releases the reaction strip and drops the controller so it does not outlive the view it
        // drives.
        view?.reaction_strip?.unbind()
        controller = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setToolbarBackNavigation(this)
        // Each AppState is mapped to Props for this author and handed to render along with the
        // previous Props.
        store.connect(this, { Props.create(it, authorId) }, this::render)
    }

    // Loads the sized avatar once the view has been laid out
    private class AvatarLayoutListener(
            private val author: Author,
            private val fragment: AuthorFragment
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // The listener removes itself on the first layout, so the image loads once, using the
            // width measured at that point.
            v.removeOnLayoutChangeListener(this)

            val width = fragment.authorAvatar.width
            AppHolder.images
                    .load(ImageUrl.withWidth(author.image, width))
                    .placeholder(Drawables.avatar_placeholder)
                    .into(fragment.authorAvatar)
        }
    }

    /**
     * Any pending request is cancelled first so an older image cannot land later; the image is
     * sized to the view's width immediately if it is already laid out, otherwise after its next
     * layout.
     */
    private fun setImage(imageView: CircleImageView, author: Author?) {
        if (author == null) {
            AppHolder.images.cancelRequest(imageView)
            imageView.setImageResource(Drawables.avatar_placeholder)
            return
        }

        AppHolder.images.cancelRequest(imageView)
        val image = author.image
        if (image != null) {
            if (imageView.width > 0 && imageView.height > 0 && !imageView.isLayoutRequested) {
                AppHolder.images
                        .load(ImageUrl.withWidth(image, imageView.width))
                        .placeholder(Drawables.avatar_placeholder)
                        .into(imageView)
            } else {
                imageView.addOnLayoutChangeListener(AvatarLayoutListener(author, this))
            }
        } else {
            imageView.setImageResource(Drawables.avatar_placeholder)
        }
    }


}
