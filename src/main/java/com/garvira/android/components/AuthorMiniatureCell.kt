/*
 * Shows one author as a small row (avatar, name and formatted slug) and opens that author's screen
 * when tapped. mapStateToProps looks the author up by id in the app state's authors map, and
 * render fills the row from the result. resetViews blanks the row before each render and on
 * unbind, so a missing author or missing image never leaves an earlier author's data showing. An
 * optional event name and its params are read only at tap time, so setEventName and setEventParams
 * take effect even after bind.
 */
package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.openAuthor
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.ui.base.ConnectedCell
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import com.garvira.android.R.dimen as Dimens
import com.garvira.android.R.id as Ids
import com.garvira.android.R.layout as Layouts
import com.garvira.android.R.string as Strings

class AuthorMiniatureCell(
        owner: LifecycleOwner,
        private val authorId: String
) :
        ConnectedCell<Author?>(owner, Layouts.author_miniature_cell) {

    /**
     * Null means a tap opens the author without logging anything.
     */
    private var eventName: String? = null
    private var eventParams: Map<String, Any?>? = null

    init {
        // The model id is a fixed prefix plus the author id, so two cells for the same author get
        // the same id.
        id("AuthorMiniature", authorId)
    }

    override fun bind(view: View) {
        super.bind(view)

        view.setOnClickListener {
            // The event is logged before navigation, and the params may be null.
            eventName?.let {
                eventReporter.logEvent(it, eventParams)
            }

            view.context.openAuthor(authorId)
        }
    }

    override fun unbind(view: View) {
        // Cancels any avatar load still pending for this view and clears the texts before the
        // listener is removed.
        resetViews(view)

        view.setOnClickListener(null)

        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): Author? {
        return state.authors.authors[authorId]
    }

    override fun render(author: Author?, previousAuthor: Author?, view: View) {
        // Clearing first means a null author leaves an empty row, and an author without an image
        // keeps the transparent placeholder.
        resetViews(view)

        if (author == null) {
            return
        }

        // Avatar
        author.image?.run {
            // The image is requested with its smallest side sized to the avatarSize dimension,
            // converted to pixels.
            AppHolder.imageLoader.load(ImageUrls.withSmallestSide(this, view.resources.getDimensionPixelSize(Dimens.avatarSize))).into(view.findViewById<CircleImageView>(Ids.ravatarView))
        }

        view.findViewById<TextView>(Ids.nameView).text = author.name

        // The slug is inserted into the username_format string resource with String.format.
        view.findViewById<TextView>(Ids.usernameView).text = view.context.getString(Strings.username_format).format(author.slug)
    }

    private fun resetViews(view: View) {
        val imageLoader = AppHolder.imageLoader

        view.findViewById<CircleImageView>(Ids.ravatarView).run {
            imageLoader.cancelRequest(this)

            setImageResource(android.R.color.transparent)
        }

        view.findViewById<TextView>(Ids.nameView).text = ""
        view.findViewById<TextView>(Ids.usernameView).text = ""
    }

    fun setEventName(eventName: String?) {
        this.eventName = eventName
    }

    fun setEventParams(eventParams: Map<String, Any?>?) {
        this.eventParams = eventParams
    }
}
