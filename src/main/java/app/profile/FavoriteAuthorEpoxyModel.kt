/*
 * Shows a user's favourite author on a profile. The model may receive only the author id inside
 * favoriteAuthorPrivacy, with favoriteAuthor still null. In that case bind dispatches
 * AuthorActions.Fetch for that id. When no author is loaded, the owner sees an add button leading
 * to UserAddFavoriteAuthorActivity. Once an Author is present, anyone sees its name and subtitle
 * through bindAuthor.
 */
package app.profile

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.core.AppComponent
import com.garvira.android.R
import com.garvira.android.extensions.openAuthor
import com.garvira.android.features.user.activities.UserAddFavoriteAuthorActivity
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.models.Author
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.ui.base.BaseEpoxyModel
import com.google.android.material.button.MaterialButton

class FavoriteAuthorEpoxyModel(
    private val isCurrentUser: Boolean,
    private val favoriteAuthorPrivacy: PrivacyContainer<String>?,
    private val favoriteAuthor: Author?,
) : BaseEpoxyModel(R.layout.model_favorite_author),
    AppComponent {

    init {
        // Both the stored id and the loaded author go into the id, so the model id changes once
        // the author object arrives.
        id("FavoriteAuthorEpoxyModel", "$favoriteAuthorPrivacy", "$favoriteAuthor")
    }

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<MaterialButton>(R.id.add_author_button).setOnClickListener {
            val intent = Intent(view.context, UserAddFavoriteAuthorActivity::class.java)
            view.context.startActivity(intent)
        }
        view.findViewById<TextView>(R.id.author_name).setOnClickListener {
            // Does nothing until the Author is loaded, even when its id is already known.
            favoriteAuthor?.let { view.context.openAuthor(it.id) }
        }

        // Only the author id is known yet, so load the author
        val authorId = favoriteAuthorPrivacy?.value
        // Every bind while the author is still missing dispatches the fetch again; with no stored
        // id nothing is fetched.
        if (favoriteAuthor == null && authorId != null) {
            this.store.dispatch(AuthorActions.Fetch(authorId))
        }
        // The owner gets either the loaded author or the add button. For other users only a loaded
        // author is bound.
        if (isCurrentUser) {
            if (this.favoriteAuthor != null) {
                bindAuthor(view, favoriteAuthor)
            } else {
                view.findViewById<MaterialButton>(R.id.add_author_button).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.author_name).visibility = View.GONE
                view.findViewById<TextView>(R.id.subtitle).visibility = View.GONE
            }
        } else if (this.favoriteAuthor != null) {
            bindAuthor(view, favoriteAuthor)
        }
    }

    /**
     * Shared by both branches of bind; it hides the add button and shows the name and subtitle.
     */
    private fun bindAuthor(view: View, favoriteAuthor: Author) {
        view.findViewById<TextView>(R.id.author_name).text = favoriteAuthor.name
        view.findViewById<MaterialButton>(R.id.add_author_button).visibility = View.GONE
        view.findViewById<TextView>(R.id.author_name).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
    }
}
