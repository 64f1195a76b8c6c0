/*
 * Shows a shelf as an Epoxy card with a cover collage, a title, an owner and count subtitle and an
 * optional checkbox, all read live from AppState. A Source names the shelf in one of three ways
 * and pulls its form ids, total count, owner and title from the state. Props.create turns a Source
 * into display values. ShelfCellView maps state to Props, and render draws covers and text and
 * wires clicks. Bind handles the enabled and checked state, and taps go to onClick, which opens
 * the shelf through defaultOnClick unless replaced.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.CoverImages
import com.garvira.android.extensions.openShelf
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import com.squareup.picasso.Picasso
import com.garvira.android.R

class ShelfCell {

    /**
     * Each variant answers the same four lookups against AppState and returns null when the state
     * lacks the entry.
     */
    sealed class Source {

        abstract fun getItems(state: AppState, limit: Int): List<String>?
        abstract fun getTotalCount(state: AppState): Int?
        abstract fun getUser(state: AppState): User?
        abstract fun getTitle(state: AppState): String?

        data class ShelfId(val shelfId: String) : Source() {
            // Owner and title come from the shelf object while items and count come from
            // formIdsInShelf, so either pair can be present without the other.
            private fun findShelf(state: AppState): com.garvira.android.models.Shelf? =
                state.shelves.objects[shelfId]

            override fun getItems(state: AppState, limit: Int): List<String>? {
                return state.shelves.formIdsInShelf[shelfId]?.items?.take(limit)
            }

            override fun getTotalCount(state: AppState): Int? {
                return state.shelves.formIdsInShelf[shelfId]?.totalCount?.value
            }

            override fun getUser(state: AppState): User? = findShelf(state)?.user
            override fun getTitle(state: AppState): String? = findShelf(state)?.title
        }

        /**
         * The shelf object is already at hand, so owner and title are read from it directly and
         * only items and count come from state, by its id.
         */
        data class Shelf(val shelf: com.garvira.android.models.Shelf) : Source() {
            override fun getItems(state: AppState, limit: Int): List<String>? {
                return state.shelves.formIdsInShelf[shelf.id]?.items?.take(limit)
            }

            override fun getTotalCount(state: AppState): Int? {
                return state.shelves.formIdsInShelf[shelf.id]?.totalCount?.value
            }

            override fun getUser(state: AppState): User? = shelf.user
            override fun getTitle(state: AppState): String? = shelf.title
        }

        /**
         * Items and count sit in slugUserShelves keyed by user id and then slug, the owner in
         * users.objects, and the title comes from the slug itself.
         */
        data class Slug protected constructor(private val userId: String,
          val slug: com.garvira.android.models.Shelf.Slug) : Source() {

            override fun getItems(state: AppState, limit: Int): List<String>? {
                return state.shelves.slugUserShelves[userId]?.get(slug)?.items?.take(limit)
            }

            override fun getTotalCount(state: AppState): Int? {
                return state.shelves.slugUserShelves[userId]?.get(slug)?.totalCount?.value
            }

            override fun getUser(state: AppState): User? = state.users.objects[userId]
            override fun getTitle(state: AppState): String? = slug.title
        }
    }

    /**
     * A null isChecked hides the checkbox, and isEnabled controls both the ripple background and
     * whether taps are wired.
     */
    data class Data(val source: Source,
      val showOwner: Boolean = true,
      val isEnabled: Boolean = true,
      val isChecked: Boolean? = null)

    data class Props(val title: CharSequence?,
      val owner: User?,
      val coverImageUrls: List<String>?,
      val formCount: Int?) {

        companion object Factory {
            /**
             * At most four form ids are read, and a form missing from state or lacking an image
             * falls back to the default cover URL, so there is one URL per id. For example, a
             * shelf whose first four forms include one without an image yields four URLs, one of
             * them the default.
             */
            fun create(state: AppState, source: Source): Props {
                val title = source.getTitle(state = state)
                val owner = source.getUser(state = state)
                val coverImageUrls = source.getItems(
                    state = state,
                    limit = 4,
                )?.map { formId ->
                    val form = state.forms.objects[formId]
                    form?.image ?: "https://storage.example/defaults/book.jpg"
                }
                val formCount = source.getTotalCount(
                    state = state,
                )
                return Props(title = title,
                    owner = owner,
                    coverImageUrls = coverImageUrls,
                    formCount = formCount)
            }
        }
    }

    class ShelfCellView(owner: LifecycleOwner,
      override val data: Data) :
        StoreEpoxyModel<Props>(owner = owner, layoutRes = R.layout.shelf_cell) {

        /**
         * handleClick calls this with a safe call, so setting it to null leaves the listener in
         * place but makes taps do nothing.
         */
        var onClick: ((Source, String?, Context) -> Unit)? = ShelfCell.Companion::defaultOnClick

        init {
            // The id is derived from data.toString(), so two cells whose Data produce the same
            // text share an id.
            id("ShelfCell", data.toString())
        }

        private fun handleClick(props: Props, view: View) {
            onClick?.invoke(data.source, props.owner?.id, view.context)
        }

        override fun bind(view: View) {
            super.bind(view)
            // Disabled cells lose the selectable background, and render also withholds the click
            // listener from them.
            if (data.isEnabled) {
                view.setSelectableBackground()
            }
            else {
                view.setBackgroundResource(0)
            }
            val isChecked = data.isChecked
            // When isChecked is null the placeholder icon shows. Otherwise the checkbox shows,
            // activated when checked and disabled along with the cell.
            if (isChecked == null) {
                view.findViewById<ImageView>(R.id.checkBox).visibility = View.GONE
                view.findViewById<ImageView>(R.id.placeholderIcon).visibility = View.VISIBLE
            }
            else {
                view.findViewById<ImageView>(R.id.checkBox).apply {
                    isActivated = isChecked
                    isEnabled = data.isEnabled
                    visibility = View.VISIBLE
                }
                view.findViewById<ImageView>(R.id.placeholderIcon).visibility = View.GONE
            }
        }

        override fun onViewInflated(view: View) {
            super.onViewInflated(view = view)
            // Runs once per inflation rather than on each bind: it sets the card elevation and
            // clips the content to the background's outline.
            view.findViewById<ConstraintLayout>(R.id.cardContainer).apply {
                ViewCompat.setElevation(this, view.resources.getDimension(R.dimen.cardElevation))
                outlineProvider = ViewOutlineProvider.BACKGROUND
                clipToOutline = true
            }
        }

        override fun unbind(view: View) {
            // Pending Picasso loads into all five cover views are cancelled so a recycled view
            // does not receive images requested for an earlier shelf.
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.coverImage1))
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.coverImage2))
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.coverImage3))
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.coverImage4))
            Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.fullCoverImage))
            view.setOnClickListener(null)
            super.unbind(view = view)
        }

        override fun mapStateToProps(state: AppState): Props {
            return Props.create(state = state, source = data.source)
        }

        override fun render(props: Props, previousProps: Props?, view: View) {
            // Covers are redrawn only when the URL list differs from the previous props. On the
            // first render previousProps is null, so any non-null list differs.
            if (props.coverImageUrls != previousProps?.coverImageUrls) {
                val smallCoverImageViews = listOf(view.findViewById<ImageView>(R.id.coverImage1),
                    view.findViewById<ImageView>(R.id.coverImage2),
                    view.findViewById<ImageView>(R.id.coverImage3),
                    view.findViewById<ImageView>(R.id.coverImage4))
                val fullCoverImageView = view.findViewById<ImageView>(R.id.fullCoverImage)

                (smallCoverImageViews + fullCoverImageView).forEach {
                    it.setImageResource(0)
                    it.visibility = View.GONE
                }
                val coverImageUrls = props.coverImageUrls
                if (coverImageUrls != null && coverImageUrls.isNotEmpty()) {
                    // Not enough covers to fill the grid: show the first one full size
                    if (coverImageUrls.size < smallCoverImageViews.size) {
                        CoverImages.load(Picasso.get(),
                            coverImageUrls.first()).into(fullCoverImageView)
                        fullCoverImageView.visibility = View.VISIBLE
                    }
                    else {
                        smallCoverImageViews.forEachIndexed { index, imageView ->
                            CoverImages.load(Picasso.get(),
                                coverImageUrls.drop(index).first()).into(imageView)
                            imageView.visibility = View.VISIBLE
                        }
                    }
                }
            }
            view.findViewById<TextView>(R.id.titleText).text = props.title ?: ""
            var subtitle = ""
            // The separator is added only when owner text is already present. An owner plus a
            // count of 5 gives the author text, the separator, then the plural string for 5.
            if (!(props.owner == null) && data.showOwner) {
                subtitle += view.context.getString(R.string.byAuthorFormat, props.owner.name)
            }
            if (props.formCount != null) {
                if (!subtitle.isBlank()) {
                    subtitle += view.context.getString(R.string.countSeparator)
                }
                subtitle +=
                    view.resources.getQuantityString(R.plurals.formCount, props.formCount,
                        props.formCount)
            }
            view.findViewById<TextView>(R.id.subtitleText).text = subtitle
            // Taps are wired only for an enabled cell whose title has loaded. Otherwise any
            // listener left by an earlier render is removed.
            if (data.isEnabled && props.title != null) {
                view.setOnClickListener { handleClick(props, view) }
            }
            else {
                view.setOnClickListener(null)
            }
        }
    }

    companion object {
        /**
         * ShelfId and Shelf open by shelf id, Slug opens by its slug, and each passes the owner
         * id, which may be null.
         */
        fun defaultOnClick(source: Source, ownerId: String?, context: Context) {
            when (source) {
                is Source.ShelfId -> context.openShelf(userId = ownerId, shelfId = source.shelfId)
                is Source.Shelf -> context.openShelf(userId = ownerId, shelfId = source.shelf.id)
                is Source.Slug -> context.openShelf(userId = ownerId, slug = source.slug)
            }
        }
    }
}
