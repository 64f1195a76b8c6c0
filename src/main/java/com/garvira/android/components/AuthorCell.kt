/*
 * Binds one author search result into a list cell. Model.bind clears the recycled view, then sets
 * the name, loads the avatar and attaches a click handler, and unbind clears it again. The click
 * handler comes from Data.onClick, which defaults to opening the author by id; setting it to null
 * leaves the cell unclickable. The model id is built from the Data's string form.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvira.android.extensions.formatName
import com.garvira.android.extensions.openAuthor
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.base.BaseEpoxyModel
import app.core.AppHolder
import de.hdodenhof.circleimageview.CircleImageView
import app.image.ImageUrls
import com.garvira.android.R

class AuthorCell {

    data class Data(val searchResult: SearchResultItem<AuthorSearchResult>? = null) {
        /**
         * onClick is declared outside the primary constructor, so data-class equals and toString
         * ignore it, and it has no effect on the model id.
         */
        var onClick: ((View, String) -> Unit)? = AuthorCellActions::defaultOnClick
    }

    class Model(override val data: Data): BaseEpoxyModel(R.layout.author_cell) {
        init {
            id("AuthorCell", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            bindView(view, data)
        }

        override fun unbind(view: View) {
            clearView(view)
            super.unbind(view)
        }
    }

    companion object AuthorCellActions {
        private fun bindView(view: View, data: Data?) {
            // Clearing first resets state left by an earlier binding, so an early return on null
            // data, result or author still leaves a blank cell.
            clearView(view)
            val model = data ?: return
            val item = model.searchResult ?: return
            val author = item.result ?: return

            view.setSelectableBackground()
            view.findViewById<TextView>(R.id.authorName).text = formatName(author.name)

            author.image?.let { image ->
                AppHolder.imageLoader
                        .load(ImageUrls.withSmallestSide(image, view.resources.getDimensionPixelSize(R.dimen.author_avatar_size)))
                        .into(view.findViewById<CircleImageView>(R.id.authorAvatar))
            }

            if (model.onClick != null)
                // onClick is read again at click time, so a handler changed after bind is the one
                // that runs.
                view.setOnClickListener { model.onClick?.invoke(view, item.id) }
        }

        private fun clearView(view: View) {
            view.findViewById<TextView>(R.id.authorName).text = ""
            view.findViewById<TextView>(R.id.authorSubtitle).text = ""
            // Cancelling before resetting the image keeps a late response from an earlier binding
            // from landing on this recycled view.
            AppHolder.imageLoader.cancelRequest(view.findViewById<CircleImageView>(R.id.authorAvatar))
            view.findViewById<CircleImageView>(R.id.authorAvatar).setImageResource(0)
            view.findViewById<ImageView>(R.id.authorIcon).visibility = View.VISIBLE
            view.setOnClickListener(null)
        }

        fun defaultOnClick(view: View, authorId: String) = view.context.openAuthor(authorId)
    }
}
