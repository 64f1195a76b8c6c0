/*
 * Binds one FavoriteAuthorData to a row layout and clears its click listener on unbind, so a
 * recycled view that has no data bound does nothing when tapped.
 */
package views

import android.view.View
import android.widget.TextView
import com.garvira.android.R
import com.garvira.android.extensions.openAuthor
import com.garvira.android.models.Author
import com.garvira.android.ui.base.BaseEpoxyModel

/** One of a reader's favourite authors, with the pages they have read of them. */
data class FavoriteAuthorData(val author: Author, val pagesRead: Int)

/** A row of the favourite authors in the reading statistics; tapping it opens the author. */
class FavoriteAuthorModel(override val data: FavoriteAuthorData) : BaseEpoxyModel(R.layout.model_favorite_author) {

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.author_name).text = data.author.name
        view.findViewById<TextView>(R.id.subtitle).text =
            view.resources.getQuantityString(R.plurals.pagesRead, data.pagesRead, data.pagesRead)
        view.findViewById<View>(R.id.add_author_button).visibility = View.GONE
        // The context is taken from the clicked view at click time.
        view.setOnClickListener { it.context.openAuthor(data.author.id) }
    }

    override fun unbind(view: View) {
        view.setOnClickListener(null)
        super.unbind(view)
    }
}
